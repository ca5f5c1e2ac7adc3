package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the phone's GPU. Robolectric, the app's host, has no EGL and loads javax classes
 * outside its sandbox, so no shadow can reach them; this class and EGL10 here come first on the
 * test class path, before android-all's. getEGL() answers with one display and one config whose
 * largest pbuffer is 4096 pixels wide.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = new EGL10() {
        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() { };
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] version) {
            return true;
        }

        @Override
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
            if (configs != null && size > 0) {
                configs[0] = new EGLConfig() { };
            }
            count[0] = 1;
            return true;
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            value[0] = attribute == EGL_MAX_PBUFFER_WIDTH ? 4096 : 0;
            return true;
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
