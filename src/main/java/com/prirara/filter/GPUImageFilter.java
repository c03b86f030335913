package com.prirara.filter;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 filter drawing its input texture on a quad. A filter made with toTexture draws into a
 * texture of the output size (held by a framebuffer) and returns that texture; the others draw into
 * the framebuffer that is bound (the screen or the encoder's surface) and return their input.
 * Setters and init() may run on any thread: GL objects are made on the first draw, in the context
 * current there.
 * setParam keys: 36 vertical and 37 horizontal fit ratio. The picture shrinks about its centre by
 * these ratios along its own axes (so they follow a rotation of the texture coordinates), and the
 * uncovered border is black.
 */
public class GPUImageFilter {
    static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uScale;\n"
            + "varying vec2 vRawCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vRawCoord = (aTexCoord - 0.5) / uScale + 0.5;\n"
            + "  vTexCoord = (uTexMatrix * vec4(vRawCoord, 0.0, 1.0)).xy;\n"
            + "}\n";
    static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vRawCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  if (vRawCoord.x < 0.0 || vRawCoord.x > 1.0 || vRawCoord.y < 0.0 || vRawCoord.y > 1.0) {\n"
            + "    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "  } else {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "  }\n"
            + "}\n";
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final boolean mExternalInput;
    private final boolean mToTexture;
    private final String mFragmentShader;
    protected volatile int mOutputWidth, mOutputHeight;
    private volatile float[] mVertices = TextureRotationUtil.CUBE;
    private volatile float[] mTextureCoords = TextureRotationUtil.TEXTURE_NO_ROTATION;
    private volatile float[] mTextureMatrix = IDENTITY;
    private volatile float mScaleX = 1.0f, mScaleY = 1.0f;
    private volatile boolean mInitialized;

    protected int mProgram;
    private int mFrameBuffer;
    private EGLContext mFrameBufferContext;
    private int mFrameBufferTexture = OpenGlUtils.NO_TEXTURE;
    private int mFrameBufferWidth, mFrameBufferHeight;
    private final FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer mTextureBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();

    GPUImageFilter(boolean externalInput, boolean toTexture) {
        this(externalInput, toTexture, FRAGMENT_SHADER);
    }

    GPUImageFilter(boolean externalInput, boolean toTexture, String fragmentShader) {
        mExternalInput = externalInput;
        mToTexture = toTexture;
        mFragmentShader = externalInput
                ? "#extension GL_OES_EGL_image_external : require\n" + fragmentShader.replace("sampler2D", "samplerExternalOES")
                : fragmentShader;
    }

    /** The filters draw at the output size; the input size is not needed. */
    public void setInputSize(int width, int height) {
    }

    public void setOutputSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setTextureCoordinate(float[] coords) {
        mTextureCoords = coords;
    }

    /**
     * The SurfaceTexture transform, applied to the texture coordinates.
     */
    public void setTextureTransformMatrix(float[] matrix) {
        if (matrix != null) {
            mTextureMatrix = matrix;
        }
    }

    /**
     * The quad's 4 vertices (8 floats, CUBE order); a scaled CUBE zooms.
     */
    public void setVertexMVPMatrix(float[] vertices) {
        mVertices = vertices;
    }

    public void setParam(int key, float value) {
        if (key == 36) {
            mScaleY = value;
        } else if (key == 37) {
            mScaleX = value;
        }
    }

    /**
     * Enables drawing; the program and textures are made on the first draw.
     */
    public void init() {
        mInitialized = true;
    }

    public void updatePicture(Bitmap bitmap) {
    }

    public void updatePicture(String path) {
    }

    public int draw(int textureId) {
        return onDrawFrame(textureId, null, null);
    }

    /**
     * Draws with the given vertex and texture coordinate buffers, or the filter's own where null.
     * Before init(), without an output size or with no input, the input is returned undrawn.
     */
    public int onDrawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int width = mOutputWidth;
        int height = mOutputHeight;
        if (!mInitialized || textureId < 0 || width <= 0 || height <= 0) {
            return textureId;
        }
        if (mProgram == 0) {
            mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, mFragmentShader);
            if (mProgram == 0) {
                return textureId;
            }
        }
        if (mToTexture) {
            bindFrameBuffer(width, height);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawQuad(textureId, vertexBuffer != null ? vertexBuffer : fill(mVertexBuffer, mVertices),
                textureBuffer != null ? textureBuffer : fill(mTextureBuffer, mTextureCoords),
                mTextureMatrix, mScaleX, mScaleY);
        if (!mToTexture) {
            return textureId;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTexture;
    }

    /**
     * Draws a 2D texture over the pixel rectangle (x, y from the bottom-left) of the texture the
     * last draw made, blended as premultiplied alpha when blend is set.
     */
    protected void drawInRect(int texture, float[] coords, int x, int y, int width, int height, boolean blend) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(x, y, width, height);
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        drawQuad(texture, fill(mVertexBuffer, TextureRotationUtil.CUBE), fill(mTextureBuffer, coords), IDENTITY, 1.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Binds the input texture(s) to the program's samplers.
     */
    protected void bindInput(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mExternalInput ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
    }

    private void drawQuad(int textureId, FloatBuffer vertices, FloatBuffer coords, float[] matrix, float scaleX, float scaleY) {
        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int coord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        coords.position(0);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, matrix, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uScale"), scaleX, scaleY);
        bindInput(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    private void bindFrameBuffer(int width, int height) {
        if (mFrameBufferTexture == OpenGlUtils.NO_TEXTURE || mFrameBufferWidth != width || mFrameBufferHeight != height) {
            OpenGlUtils.deleteTexture(mFrameBufferTexture);
            mFrameBufferTexture = OpenGlUtils.initEffectTexture(width, height, GLES20.GL_TEXTURE_2D);
            mFrameBufferWidth = width;
            mFrameBufferHeight = height;
        }
        // Textures and programs are shared with the camera's context, framebuffers are not: a
        // filter drawn in a new context (the encoder's is made again on every start) needs a new one.
        EGLContext context = EGL14.eglGetCurrentContext();
        if (mFrameBuffer == 0 || !context.equals(mFrameBufferContext)) {
            int[] frameBuffer = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            mFrameBuffer = frameBuffer[0];
            mFrameBufferContext = context;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // Attached on every draw: a context made again may get the destroyed one's handle, and
        // then the framebuffer name kept here is empty (or another filter's) in it.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTexture, 0);
    }

    private static FloatBuffer fill(FloatBuffer buffer, float[] values) {
        buffer.clear();
        buffer.put(values, 0, 8);
        buffer.position(0);
        return buffer;
    }

    /**
     * Deletes the GL objects (in the current context) and disables drawing until init().
     */
    public void release() {
        mInitialized = false;
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        OpenGlUtils.deleteTexture(mFrameBufferTexture);
        mFrameBufferTexture = OpenGlUtils.NO_TEXTURE;
        if (mFrameBuffer != 0 && EGL14.eglGetCurrentContext().equals(mFrameBufferContext)) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
        }
        mFrameBuffer = 0;
        mFrameBufferContext = null;
    }
}
