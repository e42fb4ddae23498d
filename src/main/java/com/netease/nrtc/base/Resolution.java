/*
 * Describes a video size with a precomputed level against 1080, 720 and 480 and a width/height
 * ratio. distanceTo scores how well one size suits another, and lower scores mean a closer fit.
 */
package com.netease.nrtc.base;

public class Resolution {
    private static int[] RESOLUTIONS = new int[] {1080, 720, 480};

    private final int width;
    private final int height;
    private final int levelIndex;
    private final float aspectRatio;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
        this.levelIndex = findResolutionLevel(width, height);
        this.aspectRatio = width * 1f / height;
    }

    // returns RESOLUTIONS.length when no level fits
    private static int findResolutionLevel(int width, int height) {
        int resolutionLevel = RESOLUTIONS.length;
        // The level is the first entry that both sides reach; e.g. 1280x720 fails 1080 and gets
        // level 1, while 640x360 fits none and gets 3.
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            int resolution = RESOLUTIONS[i];
            if (width >= resolution && height >= resolution) {
                resolutionLevel = i;
                break;
            }
        }
        return resolutionLevel;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Scores this size as a candidate for other. If this size is smaller in either dimension the
     * cost is 1<<16, otherwise it is the excess width plus height, and aspectRatioOnly returns
     * just that. Otherwise it adds a level term, with other's level capped at 2, and the ratio gap
     * scaled by width plus height. E.g. 1920x1080 against 1280x720: excess 1000, level 0 against 1
     * adds 3000, equal ratios add 0, for a total of 4000.
     */
    public int distanceTo(Resolution other, boolean aspectRatioOnly) {
        int deltaWidth = width - other.width;
        int deltaHeight = height - other.height;
        int distance = (deltaWidth >= 0 && deltaHeight >= 0) ? deltaWidth + deltaHeight : (1 << 16);
        if (aspectRatioOnly) {
            return distance;
        }

        int alternativeResolutionLevel = Math.min(other.levelIndex, RESOLUTIONS.length - 1);
        int levelMismatch;
        if (levelIndex == alternativeResolutionLevel) {
            levelMismatch = 0;
        } else if (levelIndex < alternativeResolutionLevel) {
            levelMismatch = (width + height);
        } else {
            // This size sits at a lower level than other's capped level, which costs 1<<16.
            levelMismatch = 1 << 16;
        }

        int difference = (int) (Math.abs(other.aspectRatio - aspectRatio) * (width + height));
        return levelMismatch + difference + distance;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj)
            return true;

        if (obj instanceof Resolution) {
            Resolution other = (Resolution) obj;
            return width == other.width && height == other.height;
        }

        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
