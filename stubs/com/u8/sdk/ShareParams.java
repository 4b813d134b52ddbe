// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: what SGAgent hands to a
// share.
package com.u8.sdk;

public class ShareParams {
    private String imgUrl;
    private String title;
    private String comment;

    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    public void setTitle(String title) { this.title = title; }
    public void setComment(String comment) { this.comment = comment; }
}
