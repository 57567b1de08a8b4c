/*
 * Holds a file's name and raw bytes and converts them to and from a JSON object whose "content"
 * key carries the bytes as Base64 text. The File constructor reads the whole file into memory and
 * takes the name from the last path segment. FileHelper.sendFile streams the data again from
 * getFile() rather than using content. fromJSONObject and fromJSONString rebuild only name and
 * content, so a decoded instance has no file.
 */
package com.valnonia.aide.services;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.iharder.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class FileData {

    private static final String JSON_NAME = "name";

    private static final String JSON_CONTENT = "content";

    private String name;

    private byte[] content;

    private File file;

    public FileData() {
    }

    public FileData(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public FileData(File file) {
        try {
            // Example: "/mnt/sdcard/My File.txt" gives the name "MyFile.txt". The "/mnt/" prefix
            // is dropped, only the text after the last separator is kept, and every space is
            // removed.
            String absolutePathWithoutMnt = file.getAbsolutePath();
            if (absolutePathWithoutMnt.startsWith("/mnt/")) {
                absolutePathWithoutMnt = absolutePathWithoutMnt.substring(5);
            }

            String sendPath = absolutePathWithoutMnt.substring(absolutePathWithoutMnt.lastIndexOf(File.separator) + 1);
            sendPath = sendPath.replace(" ","");
            name = sendPath;
            // The buffer length comes from file.length() cast to int, and the buffer is filled by
            // a single read call.
            content = new byte[(int) file.length()];
            this.file = file;

            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            bufferedInputStream.read(content, 0, content.length);
            bufferedInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_NAME, name);
            object.put(JSON_CONTENT, Base64.encodeBytes(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static FileData fromJSONObject(JSONObject json) {
        FileData answer = new FileData();
        try {
            answer.name = json.getString(JSON_NAME);
            answer.content = Base64.decode(json.getString(JSON_CONTENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public String toJSONString() {
        return toJSONObject().toString();
    }

    public static FileData fromJSONString(String jsonString) {
        try {
            return fromJSONObject(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the string is not valid JSON, so callers get an unchecked exception
        // rather than a null.
        throw new IllegalArgumentException();
    }

}
