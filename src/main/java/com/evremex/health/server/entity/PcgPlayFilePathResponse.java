package com.evremex.health.server.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Where the server keeps a record's heart-sound audio file.
 */
public class PcgPlayFilePathResponse {
    @SerializedName("audio_file_path")
    private String audioFilePath;

    public String getAudioFilePath() {
        return audioFilePath;
    }
}
