/*
 * Encodes the local user's profile into the Bluetooth adapter name and decodes other devices'
 * names back into profile data, so peers can be identified from discovery results. The name is a
 * list of fields joined by "&": user name, birth date, sex, user id and hot features value, then
 * one answer per entry of Config.ADDITIONAL_FEATURES, with the literal "null" for a missing
 * answer. profileFromBTName reads the same layout by position and compares the hot features value
 * with the local license data in State.
 */
package com.valnonia.aide.services.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import com.valnonia.aide.Config;
import com.valnonia.aide.State;
import com.valnonia.aide.types.BluetoothProfileData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class BluetoothNameManager {

    private static final String SPLITTER = "&";

    /**
     * If reading the current name fails it stays null, so the new name is always set. Otherwise
     * setName is skipped when the name already matches.
     */
    public static void setMyName(BluetoothAdapter bluetoothAdapter, LicenseData licenseData) {
        String currentBtName = null;
        try {
            currentBtName = bluetoothAdapter.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String pretendBtName = getNameFromUserCardData(licenseData.getUserCard());
        pretendBtName += SPLITTER;
        // A null hot features value is appended as the text "null", which the parser maps to -1.
        pretendBtName += licenseData.getHotFeatures();
        for (int additionalFeature : Config.ADDITIONAL_FEATURES) {
            pretendBtName = appendAdditionalFeature(pretendBtName, additionalFeature, licenseData);
        }

        if (!pretendBtName.equals(currentBtName)) {
            bluetoothAdapter.setName(pretendBtName);
        }
    }

    /**
     * Produces the first four fields in the order the parser reads them: name, birth date, sex,
     * id.
     */
    private static String getNameFromUserCardData(UserCardData user) {
        StringBuilder builder = new StringBuilder();
        builder.append(user.getUserName());
        builder.append(SPLITTER);
        builder.append(user.getBirthDate());
        builder.append(SPLITTER);
        builder.append(user.getSex());
        builder.append(SPLITTER);
        builder.append(user.getId());
        return builder.toString();
    }

    private static String appendAdditionalFeature(String btName, int additionalFeature, LicenseData licenseData) {
        CompletedQuestionnaireData questionnaire = licenseData.getCompletedQuestionnaire();
        Set<Integer> answers = questionnaire.getAnswers(additionalFeature);
        btName += SPLITTER;

        if (answers == null || answers.isEmpty()) {
            btName += "null";
        } else {
            // Only the first answer the set's iterator yields is encoded, so a feature with
            // several answers is sent as one value.
            btName += answers.iterator().next();
        }

        return btName;
    }

    public static void removeMyName(BluetoothAdapter bluetoothAdapter, String deviceName) {
        try {
            // Restores the name saved before setMyName; failures are printed and ignored.
            bluetoothAdapter.setName(deviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BluetoothProfileData profileFromBTName(String btName) {
        if (btName == null) {
            return null;
        }

        String[] splits = btName.split(SPLITTER);
        // Names with fewer than six fields are not treated as profiles. Names with other than
        // eight fields are padded with "null" or cut to eight. For example, a six-field name gets
        // "null" in the last three slots and so carries no additional features.
        if (splits.length < 6) {
            return null;
        }

        if (splits.length != 8) {

            String[] betterSplits = new String[8];
            for (int i = 0; i < betterSplits.length; ++i) {
                if (splits.length > i) {
                    betterSplits[i] = splits[i];
                } else {
                    betterSplits[i] = "null";
                }
            }

            splits = betterSplits;
        }

        BluetoothProfileData result = null;

        try {

            String userName = splits[0];
            long birthDate = Long.valueOf(splits[1]);
            // Sex.valueOf needs the exact enum constant name. Any parse failure in this block
            // makes the whole result null.
            Sex sex = Sex.valueOf(splits[2]);
            int userId = Integer.valueOf(splits[3]);
            int hotFeature;
            if ("null".equals(splits[4])) {
                hotFeature = -1;
            } else {
                hotFeature = Integer.parseInt(splits[4]);
            }
            Integer localHotFeature = State.getInstance().getLicenseData().getHotFeatures();
            // A "null" hot value becomes -1, which matches only a local value of -1. A null local
            // value never matches.
            boolean hotMatch = (localHotFeature != null && hotFeature == localHotFeature);
            Map<Integer, Integer> additionalFeatures = new HashMap<Integer, Integer>();
            // Reads three feature slots, at indices 5 to 7, and maps each to
            // Config.ADDITIONAL_FEATURES[i]. Slots holding "null" are left out of the map rather
            // than stored as null.
            for (int i = 0; i < 3; ++i) {
                Integer value;
                if ("null".equals(splits[i + 5])) {
                    value = null;
                } else {
                    value = Integer.parseInt(splits[i+5]);
                }
                if (value != null) {
                    additionalFeatures.put(Config.ADDITIONAL_FEATURES[i], value);
                }
            }

            result = new BluetoothProfileData(userId, userName, birthDate, sex, additionalFeatures, hotMatch);

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

}
