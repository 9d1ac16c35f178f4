package com.telvonor.horsepal1;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class u01_post_helper {

    /**
     * Each row holds a name at index 0 and a value at index 1; values are appended without
     * encoding.
     */
    public u01_post_helper (u06_post_callback_interface p_Listener, String $postURL, final String[][] $parameters) {

        new OkHttpClient();
        HttpUrl.Builder builder = HttpUrl.parse($postURL).newBuilder();

        StringBuilder query     = new StringBuilder();
        for( String[] par : $parameters) {

            query.append(par[0]).append("=").append(par[1]).append("&");
        }

        // With an empty parameter array the length is 0, so this call throws.
        query.setLength(query.length() - 1); // this deletes the trailing &
        query.toString();

        String url = builder.build().toString();
        new Request.Builder()
                .header("application/x-www-form-urlencoded", "Accept")
                .header("application/x-www-form-urlencoded", "Content-Type")
                .url(url)
                .build();
    }

}
