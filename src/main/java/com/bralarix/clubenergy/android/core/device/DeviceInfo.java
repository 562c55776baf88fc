/*
 * Reads device identity values. The model, device, serial and manufacturer are copied once from
 * the build constants when the class loads. The energy model reference is read on each call by
 * running the system getprop tool and keeping only the first line of its output. Any failure gives
 * null rather than an exception.
 */
package com.bralarix.clubenergy.android.core.device;

import android.os.Build;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class DeviceInfo {

    public static final String ENERGY_MODEL_REFERENCE = "energy.model.ref";

    public static final String MODEL = Build.MODEL;
    public static final String DEVICE = Build.DEVICE;
    public static final String SERIAL = Build.SERIAL;
    public static final String MANUFACTURER = Build.MANUFACTURER;

    public static String getEnergyModelReference() {
        return getprop(ENERGY_MODEL_REFERENCE);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static String getprop(String propName) {
        // Declared outside the try so the finally block can close it on every exit path.
        InputStream inputStream = null;

        try {
            Process process = new ProcessBuilder("/system/bin/getprop", propName)
                                  .redirectErrorStream(true)
                                  .start();

            inputStream = process.getInputStream();

            Scanner scanner = new Scanner(inputStream);

            // With newline as the delimiter, next() returns the first line without its line
            // ending.
            scanner.useDelimiter("\n");
            String line = scanner.next();
            // An empty first line is treated the same as no value.
            if (line.isEmpty()) {
                return null;
            }

            return line;

        } catch (NoSuchElementException exception) {
            // next() throws this when the output is empty, which is also read as no value.
            return null;
        } catch (Exception exception) {
            // Any other failure, such as the process not starting, is logged and also gives null.
            exception.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
