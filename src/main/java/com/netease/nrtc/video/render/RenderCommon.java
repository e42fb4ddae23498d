/*
 * Holds layout and matrix helpers for video views. VideoLayoutMeasure picks a scaling type by
 * comparing the orientation of the frame with that of the view, and getDisplaySize turns that type
 * into a scale factor and then into a size bounded by the available area. The matrix helpers
 * convert between a 3x3 android.graphics.Matrix and a 4x4 column-major GL texture matrix, and
 * build flip matrices and rotations about the texture center.
 */
package com.netease.nrtc.video.render;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

import com.netease.nrtc.base.annotation.CalledByNative;

public class RenderCommon {
    /**
     * In balanced mode this is the scale factor, which lets the view grow past a strict aspect fit
     * by a factor of 1/0.5625 before the available size caps it.
     */
    private static float BALANCED_ASPECT_RATIO = 0.5625f;

    public static Matrix toAndroidMatrix(float[] matrix4x4) {
        // Takes the rows and columns for x, y and w out of the column-major 4x4 and drops z. Index
        // 12 is the x translation and goes into slot 2 of the row-major 3x3.
        float[] values = {matrix4x4[0], matrix4x4[4], matrix4x4[12], matrix4x4[1], matrix4x4[5], matrix4x4[13], matrix4x4[3], matrix4x4[7], matrix4x4[15]};
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    @CalledByNative
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    public static class VideoLayoutMeasure {
        private ScalingType scalingWhenMatched = ScalingType.SCALE_ASPECT_BALANCED;
        /**
         * Field initializers run in order, so both fields start as SCALE_ASPECT_BALANCED until a
         * setter is called.
         */
        private ScalingType scalingWhenMismatched = this.scalingWhenMatched;

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            // With UNSPECIFIED mode this yields Integer.MAX_VALUE; with AT_MOST or EXACTLY it
            // yields the size in the spec.
            int defaultWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int defaultHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            // A zero dimension would make the aspect ratio zero or infinite, so the layout size is
            // returned unchanged.
            if (frameWidth == 0 || frameHeight == 0 || defaultWidth == 0 || defaultHeight == 0) {
                return new Point(defaultWidth, defaultHeight);
            }
            float frameAspectRatio = frameWidth;
            frameAspectRatio /= frameHeight;
            float layoutWidth = defaultWidth;
            float layoutHeight = defaultHeight;
            // Frame and layout orientations differ: use the mismatched scaling type
            ScalingType scalingType = this.scalingWhenMatched;
            // For example, a 1280x720 frame (aspect 1.78) in a 1080x1920 view (aspect 0.56)
            // differs in orientation, so the mismatched type is used.
            if ((frameAspectRatio > 1.0f) != (layoutWidth / layoutHeight > 1.0f)) {
                scalingType = this.scalingWhenMismatched;
            }
            Point displaySize = RenderCommon.getDisplaySize(scalingType, frameAspectRatio, defaultWidth, defaultHeight);
            // In EXACTLY mode that dimension is forced to the spec size, whatever the scaling type
            // chose.
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                displaySize.x = defaultWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                displaySize.y = defaultHeight;
            }
            return displaySize;
        }

        public void setScalingType(ScalingType scalingType) {
            this.scalingWhenMatched = scalingType;
            this.scalingWhenMismatched = scalingType;
        }

        public void setScalingTypes(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
            this.scalingWhenMatched = scalingTypeMatchOrientation;
            this.scalingWhenMismatched = scalingTypeMismatchOrientation;
        }
    }

    private static float getScaleFactor(ScalingType scalingType) {
        // FILL maps to 0, which fills the whole area; FIT maps to 1, the largest size that keeps
        // the frame's aspect; BALANCED lies between the two.
        switch (scalingType) {
            case SCALE_ASPECT_FILL:
                return 0.0f;
            case SCALE_ASPECT_FIT:
                return 1.0f;
            case SCALE_ASPECT_BALANCED:
                return BALANCED_ASPECT_RATIO;
            default:
                throw new IllegalArgumentException();
        }
    }

    // A zero scale factor or aspect ratio fills the whole available area
    private static Point computeLayoutSize(float scaleFactor, float videoAspectRatio, int maxWidth, int maxHeight) {
        if (scaleFactor == 0.0f || videoAspectRatio == 0.0f) {
            return new Point(maxWidth, maxHeight);
        }
        // Example: a 1080x1920 area with 16:9 video. BALANCED gives width min(1080, 6068) = 1080
        // and height min(1920, round(1080/0.5625/1.778)) = 1080, so 1080x1080. FIT gives min(1920,
        // 608), so 1080x608.
        int width = Math.min(maxWidth, Math.round(maxHeight / scaleFactor * videoAspectRatio));
        int height = Math.min(maxHeight, Math.round(maxWidth / scaleFactor / videoAspectRatio));
        return new Point(width, height);
    }

    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxWidth, int maxHeight) {
        return computeLayoutSize(getScaleFactor(scalingType), videoAspectRatio, maxWidth, maxHeight);
    }

    public static final float[] horizontalFlipMatrix() {
        // In column-major order index 12 is the x translation, so this maps x to 1 - x and mirrors
        // texture coordinates inside [0, 1].
        return new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f};
    }

    public static final float[] verticalFlipMatrix() {
        return new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f};
    }

    public static float[] matrixToTextureMatrix(Matrix matrix) {
        // Does the reverse of toAndroidMatrix: the row-major 3x3 goes into a column-major 4x4,
        // with identity in the z row and column.
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{values[0], values[3], 0.0f, values[6], values[1], values[4], 0.0f, values[7], 0.0f, 0.0f, 1.0f, 0.0f, values[2], values[5], 0.0f, values[8]};
    }

    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        // Rotates about the z axis by rotationDegree degrees around the texture center. multiplyMM
        // computes left times right, so the rotation is applied to coordinates before
        // textureMatrix is.
        float[] rotationMatrix = new float[16];
        android.opengl.Matrix.setRotateM(rotationMatrix, 0, rotationDegree, 0.0f, 0.0f, 1.0f);
        centerTextureMatrix(rotationMatrix);
        return multiplyMatrices(textureMatrix, rotationMatrix);
    }

    public static float[] multiplyMatrices(float[] left, float[] right) {
        float[] result = new float[16];
        android.opengl.Matrix.multiplyMM(result, 0, left, 0, right, 0);
        return result;
    }

    // Moves the transform so that it operates around the texture center (0.5, 0.5)
    private static void centerTextureMatrix(float[] matrix) {
        // This computes translation' = translation - R·(0.5, 0.5) + (0.5, 0.5), which leaves the
        // center fixed. For 90 degrees (m0 = 0, m1 = 1, m4 = -1, m5 = 0) the translation becomes
        // (1, 0), and (0.5, 0.5) still maps to itself.
        matrix[12] = matrix[12] - ((matrix[0] + matrix[4]) * 0.5f);
        matrix[13] = matrix[13] - ((matrix[1] + matrix[5]) * 0.5f);
        matrix[12] = matrix[12] + 0.5f;
        matrix[13] = matrix[13] + 0.5f;
    }
}
