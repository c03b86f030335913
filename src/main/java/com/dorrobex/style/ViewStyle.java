/*
 * Declares a style contract for a view object, mostly setters that take float sizes, ratios or
 * offsets, int codes or String texts, plus a few getters and flags that report state back. No
 * implementation is given here, so units, ranges and what each call changes on screen depend on
 * the implementing class. Because the interface holds no state of its own, an implementor defines
 * how setters interact and what reset restores.
 */
package com.dorrobex.style;

public interface ViewStyle {

    void setAlpha(float alpha);

    boolean isEnabled();

    void setBorderWidth(float borderWidth);

    void setCornerRadius(float cornerRadius);

    void setPaddingLeft(float paddingLeft);

    void setTitle(String title);

    void setTextSize(float textSize);

    void setFontName(String fontName);

    void setLineSpacing(float lineSpacing);

    void setHint(String hint);

    void setScale(float scale);

    void setLabel(String label);

    void setMaxWidth(float maxWidth);

    void setColor(int color);

    void setText(String text);

    void setSelected(boolean selected);

    void setMinWidth(float minWidth);

    void setGravity(int gravity);

    void setIconName(String iconName);

    void setMaxHeight(float maxHeight);

    void setDuration(int duration);

    void setImagePath(String imagePath);

    void setMinHeight(float minHeight);

    void setOffset(int offset);

    void setUrl(String url);

    void setPadding(float padding);

    void setStyleId(int id);

    void setSubtitle(String subtitle);

    void setRotation(float rotation);

    void setLevel(int level);

    void setIconUrl(String iconUrl);

    void setMargin(float margin);

    void setMode(int mode);

    void setMessage(String message);

    void setNormalScale(float normalScale);

    void setNumber(int number);

    void setName(String name);

    void setOpacity(float opacity);

    void setOrientation(int orientation);

    void setOption(String option);

    void setPositionX(float positionX);

    void setPriority(int priority);

    void setPlaceholder(String placehoder);

    void setQuality(float quality);

    void setQueueSize(int queueSize);

    void setQuery(String query);

    void setRadius(float radius);

    void setRegion(String region);

    void setSpeed(float speed);

    void setScheme(String scheme);

    int getTextColor();

    void setTop(float top);

    void setTag(String tag);

    void setWeight(float weight);

    boolean isChecked();

    int getViewId();

    void setVelocity(float velocity);

    /**
     * The getter returns int while setWidthPx takes float, so a width read back passes through
     * whatever conversion the implementation applies.
     */
    int getWidthPx();

    void setWidthPx(float widthPx);

    void reset();

    /**
     * The offset setters take float, while setOffset takes an int.
     */
    void setXOffset(float offset);

    void setYOffset(float offset);

    boolean isPressed();

    int getZIndex();

    void setElevation(float elevation);
}
