/*
 * Base for request parameter objects, defaulting to a GET with no headers, non-JSON content and no
 * protocol override. Tag and content are transient, so Gson leaves them out when serializing
 * parameters.
 */
package com.mivaro.live.magic_live_ui.okhttp.params;

import java.util.HashMap;

public abstract class AbsParams implements IParams {
    private transient Object mTag;

    private transient String mContent;

    @Override
    public Object getTag() {
        // Lazily defaults to the concrete subclass's simple name, and setTag(null) brings that
        // default back.
        if (mTag == null) {
            mTag = this.getClass().getSimpleName();
        }
        return mTag;
    }

    @Override
    public void setTag(Object tag) {
        mTag = tag;
    }

    @Override
    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public String getContent() {
        return mContent;
    }

    public boolean isOverrideProtocol() {
        return false;
    }

    public boolean isJson() {
        return false;
    }

    public String getMethod() {
        return "GET";
    }

    public HashMap<String, Object> getHeads() {
        return null;
    }
}
