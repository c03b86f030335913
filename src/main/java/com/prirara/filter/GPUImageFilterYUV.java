/*
 * Uploads an I420 frame's three planes into luminance textures and draws them through the base
 * filter with a shader that combines them into RGB. Both public draw methods wrap their bytes and
 * go through one private path, which sets the output size to the frame's size. The plane textures
 * are made on the first upload and reused until release().
 */
package com.prirara.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Converts an I420 frame (BT.601, video range) into an upright RGB texture of the frame's size.
 */
public class GPUImageFilterYUV extends GPUImageFilter {
    /**
     * Luminance sampling puts each byte in .r; Y loses its 0.0625 offset and is stretched by
     * 1.164, while chroma is centred on 0.5.
     */
    private static final String YUV_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uTextureU;\n"
            + "uniform sampler2D uTextureV;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  float y = 1.164 * (texture2D(uTexture, vTexCoord).r - 0.0625);\n"
            + "  float u = texture2D(uTextureU, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(uTextureV, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";
    private static final String[] SAMPLERS = {"uTexture", "uTextureU", "uTextureV"};
    private final int[] mPlanes = {OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE, OpenGlUtils.NO_TEXTURE};

    public GPUImageFilterYUV() {
        super(false, true, YUV_SHADER);
        // The planes' first rows are uploaded at t = 0, so t is flipped to leave the result upright.
        setTextureCoordinate(TextureRotationUtil.getRotation(0, true, false));
        init();
    }

    /**
     * One packed I420 buffer: the Y plane (width x height), then U and V (a quarter each).
     */
    public int draw(byte[] i420, int width, int height) {
        // Example: 640x480 gives ySize 307200, with U at 307200 and V at 384000, 76800 bytes each,
        // so the array needs 460800 bytes.
        int ySize = width * height;
        return draw(ByteBuffer.wrap(i420, 0, ySize), ByteBuffer.wrap(i420, ySize, ySize / 4),
                ByteBuffer.wrap(i420, ySize + ySize / 4, ySize / 4), width, height);
    }

    public int draw(byte[] y, byte[] u, byte[] v, int width, int height) {
        return draw(ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v), width, height);
    }

    private int draw(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // Rows are tightly packed bytes; the default 4-byte alignment would misread a 319-wide
        // chroma row of a 638-wide frame.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, y, width, height);
        // Integer division rounds odd chroma sizes down.
        upload(1, u, width / 2, height / 2);
        upload(2, v, width / 2, height / 2);
        setInputSize(width, height);
        setOutputSize(width, height);
        // The Y texture id only passes the base filter's input check; bindInput binds all three
        // planes instead.
        return draw(mPlanes[0]);
    }

    private void upload(int plane, ByteBuffer data, int width, int height) {
        if (mPlanes[plane] == OpenGlUtils.NO_TEXTURE) {
            mPlanes[plane] = OpenGlUtils.genTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPlanes[plane]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    @Override
    protected void bindInput(int textureId) {
        for (int i = 0; i < mPlanes.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPlanes[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]), i);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void release() {
        super.release();
        // The cleared names are made again by the next upload, but drawing stays off until init()
        // is called again.
        for (int i = 0; i < mPlanes.length; i++) {
            OpenGlUtils.deleteTexture(mPlanes[i]);
            mPlanes[i] = OpenGlUtils.NO_TEXTURE;
        }
    }
}
