package app;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

/**
 * Tunes the scan camera's parameters. Each method changes only values the camera lists as
 * supported, so the caller's setParameters never gets an unsupported value from here.
 */
public abstract class CameraSettings {
    /** Exposure compensation, in EV, for scanning without the torch. */
    private static final float DARK_EXPOSURE = 1.5f;

    /**
     * A camera that lists no values at all gives null here, which counts as not supported.
     */
    private static boolean supports(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    /** The barcode scene mode. */
    public static void applyBarcodeSceneMode(Camera.Parameters parameters) {
        if (supports(parameters.getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_BARCODE)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
        }
    }

    /** Focus and metering on the centre of the frame, where the code is aimed. */
    public static void applyCenterAreas(Camera.Parameters parameters) {
        // Area coordinates run from -1000 to 1000 across the frame, so -200..200 is the middle 400
        // of 2000 on each axis: a fifth of the width and height. 1000 is the highest area weight.
        List<Camera.Area> centre = Collections.singletonList(new Camera.Area(new Rect(-200, -200, 200, 200), 1000));
        // A maximum of 0 means the camera takes no areas, so the list is set only where at least
        // one is allowed.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(centre);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(centre);
        }
    }

    /** Inverted (negative) colours, for light codes on a dark ground. */
    public static void applyNegativeEffect(Camera.Parameters parameters) {
        if (supports(parameters.getSupportedColorEffects(), Camera.Parameters.EFFECT_NEGATIVE)) {
            parameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
        }
    }

    /** Automatic white balance, so colours stay true. */
    public static void applyAutoWhiteBalance(Camera.Parameters parameters) {
        if (supports(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    /**
     * Picks the best supported focus mode. With autoFocus, continuous modes come first unless
     * disableContinuous or safeMode asks for plain auto focus. Without a usable auto mode, macro
     * or extended depth of field is used, except in safe mode.
     */
    public static void applyFocusSetting(Camera.Parameters parameters, boolean autoFocus, boolean disableContinuous, boolean safeMode) {
        List<String> modes = parameters.getSupportedFocusModes();
        String[] wanted;
        if (!autoFocus) {
            wanted = new String[0];
        } else if (disableContinuous || safeMode) {
            wanted = new String[]{Camera.Parameters.FOCUS_MODE_AUTO};
        } else {
            wanted = new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO};
        }
        String mode = null;
        for (String candidate : wanted) {
            if (supports(modes, candidate)) {
                mode = candidate;
                break;
            }
        }
        // Safe mode never falls back to macro or EDOF. With autoFocus off, wanted is empty, so
        // outside safe mode only these fallbacks can be chosen.
        if (mode == null && !safeMode) {
            if (supports(modes, Camera.Parameters.FOCUS_MODE_MACRO)) {
                mode = Camera.Parameters.FOCUS_MODE_MACRO;
            } else if (supports(modes, Camera.Parameters.FOCUS_MODE_EDOF)) {
                mode = Camera.Parameters.FOCUS_MODE_EDOF;
            }
        }
        // With no usable mode the current focus mode stays. A mode that already matches is not set
        // again.
        if (mode != null && !mode.equals(parameters.getFocusMode())) {
            parameters.setFocusMode(mode);
        }
    }

    /**
     * Exposure for the torch state: neutral with the torch on, brighter without it, within the
     * camera's compensation range.
     */
    public static void applyFlashSetting(Camera.Parameters parameters, boolean flashOn) {
        float step = parameters.getExposureCompensationStep();
        // A step of 0, or a range of 0 to 0, means the camera has no exposure compensation, so
        // nothing is changed.
        if (step <= 0 || (parameters.getMinExposureCompensation() == 0 && parameters.getMaxExposureCompensation() == 0)) {
            return;
        }
        // The index counts steps, not EV. A step of 0.5 EV gives round(1.5 / 0.5) = 3. A step of
        // 1/3 EV gives round(4.5) = 5, which is about 1.67 EV.
        int index = flashOn ? 0 : Math.round(DARK_EXPOSURE / step);
        // This keeps the index inside the camera's range. For example, 5 with a maximum of 2
        // becomes 2.
        index = Math.max(parameters.getMinExposureCompensation(), Math.min(parameters.getMaxExposureCompensation(), index));
        parameters.setExposureCompensation(index);
    }
}
