/*
 * Stand-in for the device vendor's CSC feature class, which only the vendor's framework holds.
 * It reads the device's feature file, whose path is the system property csc.feature.file, and
 * answers whether a feature tag is set to TRUE there. No file means every feature is off.
 */
package com.sec.android.app;

import android.os.SystemProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CscFeature {
    private static final CscFeature instance = new CscFeature();

    public static CscFeature getInstance() {
        return instance;
    }

    public boolean getEnableStatus(String tag) {
        String path = SystemProperties.get("csc.feature.file");
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            String features = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return features.contains("<" + tag + ">TRUE</" + tag + ">");
        } catch (IOException e) {
            return false;
        }
    }
}
