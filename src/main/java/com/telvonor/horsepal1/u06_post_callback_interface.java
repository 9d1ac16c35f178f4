/*
 * Callback that receives a post's success flag and a detail string.
 */
package com.telvonor.horsepal1;

public interface u06_post_callback_interface {
    void onPostCompleted(Boolean result, String detailResult);
}
