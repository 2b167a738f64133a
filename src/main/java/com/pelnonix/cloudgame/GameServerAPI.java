/*
 * Sends one blocking POST to the game server's close endpoint, with a JSON body carrying the game
 * id and session id, plus device and token headers. The response body is read and logged only on
 * status 200. Any exception inside the request is caught and logged, and the connection is always
 * disconnected, so callers get no result or error back.
 */
package com.pelnonix.cloudgame;

import android.util.Log;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

public class GameServerAPI {
    /**
     * Log tag used by every Log call in this class.
     */
    static final String TAG = "CloseGame";

    /**
     * The path "/game/close" is appended directly to addr, so an addr ending in a slash yields a
     * double slash in the URL.
     */
    public static void CloseGame(String addr, String token, int gameId, String sessId) {
        Log.v(TAG, "==xiao:GameServerAPI:CloseGame");
        String url = addr + "/game/close";
        Log.v(TAG, "==xiao:GameServerAPI:CloseGame url=" + url);
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = null;
        java.io.OutputStreamWriter out = null;
        java.io.BufferedReader br = null;
        try {
            URL serverUrl = new URL(url);
            con = (HttpURLConnection) serverUrl.openConnection();
            // Only the connect timeout is set here, at 5000 ms; no read timeout is set, so a
            // server that accepts but never replies keeps the caller waiting.
            con.setConnectTimeout(5 * 1000);
            con.setDoOutput(true);
            con.setRequestMethod("POST"); // set POST method
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8"); // set Content-Type
            con.setRequestProperty("deviceName", "HwGlass"); // 设置deviceName属性
            String sn = Utils.serialNo();
            con.setRequestProperty("deviceSn", sn); // 设置deviceSn属性
            con.setRequestProperty("token", token); // 设置token属性
            Log.v(TAG, "==xiao:GameServerAPI:CloseGame11111111");
            JsonObject obj = new JsonObject();
            obj.addProperty("id", gameId);
            obj.addProperty("sessId", sessId);
            out = new java.io.OutputStreamWriter(con.getOutputStream());
            out.write(obj.toString());
            // Closing the writer flushes the JSON body before getResponseCode sends the request
            // and waits for the reply.
            out.close();

            Log.v(TAG, "==xiao:GameServerAPI:CloseGame2222222");
            int code = con.getResponseCode();
            // Any status other than 200 is only logged with its code, and the body is left unread.
            if (code == 200) {
                String line;
                br = new java.io.BufferedReader(new java.io.InputStreamReader(con.getInputStream(), "utf-8"));
                while ((line = br.readLine()) != null) {
                    // Each line gets a newline again, since readLine strips line terminators.
                    sb.append(line + "\n");
                }
                br.close();
                System.out.println("==xiao:GameServerAPI:CloseGame resp," + sb.toString());
                Log.v(TAG, "==xiao:GameServerAPI:CloseGame resp," + sb.toString());
            }else{
                Log.v(TAG, "==xiao,GameServerAPI:CloseGame=" + code);
            }
            Log.v(TAG, "==xiao:GameServerAPI:CloseGame33333333");
        } catch (Exception e) {
            System.out.println("==xiao:GameServerAPI:CloseGame catch:" + e.toString());
            e.printStackTrace();
        }finally {
            // This runs on success and failure; con stays null only if the URL constructor or
            // openConnection threw.
            if(con!=null)con.disconnect();
            Log.v(TAG, "==xiao:GameServerAPI:CloseGame44444");
        }
    }
}
