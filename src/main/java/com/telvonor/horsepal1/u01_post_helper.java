/*
 * Builds a form-encoded POST request from name/value pairs. Each pair becomes name=value, with &
 * between pairs. The request carries that body, matching Accept and Content-Type headers, and the
 * parsed postURL. Values are appended exactly as given, with no encoding.
 */
package com.telvonor.horsepal1;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class u01_post_helper {

    public u01_post_helper (u06_post_callback_interface p_Listener, String postURL, final String[][] parameters) {

        new OkHttpClient();
        HttpUrl.Builder builder = HttpUrl.parse(postURL).newBuilder();

        StringBuilder query     = new StringBuilder();
        for( String[] par : parameters) {

            // par[0] and par[1] are used raw, so every inner array needs at least two entries.
            query.append(par[0]).append("=").append(par[1]).append("&");
        }

        // With an empty parameter array there is no trailing & to delete.
        if (query.length() > 0) query.setLength(query.length() - 1); // this deletes the trailing &
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query.toString());

        String url = builder.build().toString();
        new Request.Builder()
                .header("Accept", "application/x-www-form-urlencoded")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(url)
                .post(body)
                .build();
    }

}
