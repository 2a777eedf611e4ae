/*
 * Uploads one record's zipped file to the server in 64 KB pieces, resuming from the server's
 * per-piece progress mask of '0' and '1' characters. Callers run checkRecordFile, then initPieces,
 * then startUpload: the first sizes and opens the file, the second builds Piece entries and their
 * temp files, the third fetches the server mask. Each successful piece upload merges the server's
 * reply into the mask, which is saved on the Record, and sends the next '0' piece. When none
 * remain, the record is marked synced and the given Handler is told to continue; failures mark it
 * not yet synced.
 */
package com.evremex.health.server.handler;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evremex.health.core.SyncStatus;
import com.evremex.health.data.bean.Record;
import com.evremex.health.server.ErrorCode;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.evremex.health.server.api.RecordService;
import com.evremex.health.server.entity.RecordStatus;
import com.evremex.health.util.AppLogger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.HttpException;

public class RecordUploadManager {
    private static final String TAG = "RecordUploadManager";

    /**
     * Number of 64 KB pieces, set by checkRecordFile; it is also the mask length initPieces
     * requires and the total sent with every piece.
     */
    private int pieceNumber;
    /**
     * Length of the zipped file in bytes; the last piece's size is derived from it.
     */
    private long fileSize;
    /**
     * Filled in order by initPieces, so element i describes the same piece as character i of the
     * mask.
     */
    private ArrayList<Piece> pieces;
    private Record record;
    /**
     * Per-piece progress, '1' uploaded and '0' not; volatile because it is rewritten inside
     * network callbacks, which run on a background thread.
     */
    private volatile String mask;
    /**
     * Opened by checkRecordFile and kept open, because every copyPieceContentToTmpFile maps its
     * byte range through inChannel.
     */
    FileInputStream inStream = null;
    FileChannel inChannel = null;
    /**
     * Receives the delayed SYNC_RECORD message once the record is fully uploaded; when null,
     * nothing is sent.
     */
    private Handler autoSyncServiceHandler;

    public RecordUploadManager(Record record, Handler autoSyncServiceHandler) {
        this.autoSyncServiceHandler = autoSyncServiceHandler;
        this.record = record;
        // Starts from the locally saved mask; initPieces replaces it when its length does not
        // match the piece count.
        this.mask = record.getSyncMask();
    }

    public boolean checkRecordFile() {
        Log.d(TAG, "checkRecordFile() called");

        String filePath = record.getZippedRecordPath();
        fileSize = FileUtils.getFileLength(filePath);
        // Example: 150000 bytes gives 150000 / 65536 = 2 full pieces plus a remainder of 18928, so
        // 3 pieces; exactly 131072 bytes gives 2 with nothing extra. Any size up to 65536 bytes,
        // including 0, yields one piece.
        if (fileSize <= 65536L) {
            pieceNumber = 1;
        } else {
            // pieces of 64 KB, the last one may be shorter
            pieceNumber = (int) fileSize / 65536
                    + (fileSize % 65536L == 0L ? 0 : 1);
        }
        // Only reserves capacity; the list stays empty until initPieces adds the Piece entries.
        pieces = new ArrayList<>(pieceNumber);

        try {
            // Returns false for an empty path or a non-file, since copying a piece needs
            // inChannel, and also when an IOException is thrown.
            if (!StringUtils.isEmpty(filePath) && FileUtils.isFile(filePath)) {
                inStream = new FileInputStream(new File(filePath));
                inChannel = inStream.getChannel();
            } else {
                return false;
            }
        } catch (IOException e) {
            AppLogger.errorTag(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    public void initPieces() {
        Log.d(TAG, "initPieces() called");
        // A missing mask, or one whose length differs from pieceNumber, is replaced by all '0's so
        // every piece counts as not uploaded.
        if (StringUtils.isEmpty(mask) || mask.length() != pieceNumber) {
            resetMask();
        }
        boolean isFinished;

        // Every piece but the last is a full 65536 bytes at offset i * 65536; building each Piece
        // also creates its empty temp file through generateTmpFile.
        for (int i = 0; i < pieceNumber - 1; i++) {
            isFinished = mask.charAt(i) == '1';
            pieces.add(new Piece(i, i * 65536, 65536L, isFinished));
        }

        // The last piece takes the remainder: for 150000 bytes it starts at 131072 with size
        // 18928; for a single-piece file it starts at 0 and covers the whole file.
        long start = (pieceNumber - 1) * 65536;
        isFinished = mask.charAt(pieceNumber - 1) == '1';
        pieces.add(new Piece(pieceNumber - 1, start, fileSize - start, isFinished));
    }

    public void startUpload() {
        Log.i(TAG, "startUpload: syncRecords " + record.getZippedRecordPath() + ", " + record.getSyncMask());
        // Only asks the server for its mask; piece uploads start later from the response callback,
        // so this returns before any data is sent.
        getSyncStatus(record.getUserId(), record.getRecordId());
    }

    /**
     * Returns the index of the leftmost '0', e.g. 2 for "110", or -1 when the mask has none.
     */
    private int getFirstNotSyncedPiece(String syncMask) {
        for (int i = 0; i < syncMask.length(); i++) {
            if (syncMask.charAt(i) == '0') {
                Log.d(TAG, "getFirstNotSyncedPiece() record_id = " + record.getRecordId()
                        + ", syncMask = " + syncMask
                        + ", first = " + i);

                return i;
            }
        }
        return -1;
    }

    /**
     * True only for a non-empty mask with no '0'; other characters are not checked individually.
     */
    private boolean isFinished(String syncMask) {
        if (StringUtils.isEmpty(syncMask)) {
            return false;
        }
        for (int i = 0; i < syncMask.length(); i++) {
            if (syncMask.charAt(i) == '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the reply after piece parsedIndex was sent: only that position is copied from the
     * server's mask, and the local values for the other pieces are kept. Example: local "100",
     * piece 1 sent, server "110" gives local "110", so piece 2 is copied and sent next. With no
     * '0' left the record is marked synced and the Handler is notified; otherwise exactly one more
     * upload starts, so pieces go out one reply at a time.
     */
    private void checkServerMask(int parsedIndex, String serverMask) {
        Log.i(TAG, "checkServerMask(): idx = [" + parsedIndex + "], serverMask = [" + serverMask + "]");
        StringBuilder newMask = new StringBuilder(mask);
        // A server mask shorter than parsedIndex + 1 throws here; the catch in doUpload's onNext
        // then marks the record not yet synced.
        newMask.setCharAt(parsedIndex, serverMask.charAt(parsedIndex));
        mask = newMask.toString();
        record.setSyncMask(mask);
        // Saved after every piece, so the Record always holds the latest merged mask.
        record.save();

        if (isFinished(mask)) {
            Log.i(TAG, "checkServerMask: upload finished for " + record.getZippedRecordPath());
            record.setSyncStatus(SyncStatus.SYNCED.getValue());
            record.save();
            notifyToSyncNext();
        } else {
            int firstNotSyncedPiece = getFirstNotSyncedPiece(mask);
            if (firstNotSyncedPiece != -1) {
                // The temp file is refilled just before each upload because doUpload sends the
                // temp file, not the zipped file.
                copyPieceContentToTmpFile(firstNotSyncedPiece);
                doUpload(firstNotSyncedPiece);
            }
        }
    }

    /**
     * Unlike checkServerMask, adopts the server's whole mask as the local one, then either
     * finishes the record at once or starts the chain with the first '0' piece. getSyncStatus
     * calls it both with a real server mask and with the all-'0' mask from resetMask.
     */
    private void checkMaskAndUpload(String serverMask) {
        mask = serverMask;
        Log.d(TAG, "checkMaskAndUpload: start to sync " + record.getZippedRecordPath());
        record.setSyncMask(serverMask);
        record.save();

        // A record already complete on the server is marked synced without uploading anything.
        if (isFinished(serverMask)) {
            Log.i(TAG, "checkMaskAndUpload: upload finished for " + record.getZippedRecordPath());
            record.setSyncStatus(SyncStatus.SYNCED.getValue());
            record.save();
            notifyToSyncNext();
        } else {
            int firstNotSyncedPiece = getFirstNotSyncedPiece(serverMask);
            if (firstNotSyncedPiece != -1 && firstNotSyncedPiece < serverMask.length()) {
                Log.d(TAG, "checkMaskAndUpload: first upload piece: " + firstNotSyncedPiece);
                copyPieceContentToTmpFile(firstNotSyncedPiece);
                doUpload(firstNotSyncedPiece);
            }
        }
    }

    /**
     * Rewrites the piece's temp file with bytes [start, start+size) of the zipped file. If mapping
     * or opening fails, the error is logged and the temp file is removed, so the piece upload fails.
     */
    private synchronized void copyPieceContentToTmpFile(int idxPiece) {
        Log.d(TAG, "copyPieceContentToTmpFile() called with: idxPiece = [" + idxPiece + "]");
        long start = pieces.get(idxPiece).start;
        // Pieces are at most 65536 bytes, so the size fits in an int.
        int capacity = (int) pieces.get(idxPiece).size;

        MappedByteBuffer inputBuffer = null;
        BufferedOutputStream outputBuffer = null;
        File tmpFile = new File(pieces.get(idxPiece).tmpFilePath);
        // Deleting and re-creating empties the file first, because the stream below opens it in
        // append mode; otherwise a retry would add a second copy of the bytes.
        FileUtils.delete(tmpFile);
        FileUtils.createOrExistsFile(tmpFile);

        try {
            // Maps exactly this piece's byte range through the channel opened by checkRecordFile.
            inputBuffer = inChannel.map(FileChannel.MapMode.READ_ONLY, start, capacity);
            outputBuffer = new BufferedOutputStream(new FileOutputStream(tmpFile, true));
        } catch (IOException e) {
            AppLogger.errorTag(TAG, e.toString());
            FileUtils.delete(tmpFile);
        }

        if (inputBuffer != null && outputBuffer != null) {
            int limit = inputBuffer.limit();
            byte[] content = new byte[capacity];          //create the byte array to hold the data
            // A fresh mapping starts at position 0 with limit equal to capacity, so the loop fills
            // the whole array.
            for (int j = 0; j < limit; j++) {
                content[j] = inputBuffer.get();        //copy the bytes from the io buffer into the byte array
            }

            try {
                outputBuffer.write(content, 0, capacity);
            } catch (IOException e) {
                Log.e(TAG, "copyPieceContentToTmpFile: " + e.toString());
                e.printStackTrace();
            } finally {
                try {
                    outputBuffer.close();
                } catch (IOException e) {
                    Log.e(TAG, "copyPieceContentToTmpFile: " + e.toString());
                }
            }
        }
    }

    /**
     * Builds the temp path from the zipped file's name minus its last four characters, e.g.
     * "abc.zip" and index 2 give ".../WxHealth/tmp/abc_piece_2", and leaves an empty file there. A
     * name shorter than four characters makes substring throw.
     */
    private synchronized String generateTmpFile(int idxPiece) {
        Log.d(TAG, "generateTmpFile() called with: idxPiece = [" + idxPiece + "]");
        String recordId = FileUtils.getFileName(record.getZippedRecordPath());
        recordId = recordId.substring(0, recordId.length() - 4);
        String tmpPath = Environment.getExternalStorageDirectory().getPath() + "/WxHealth/tmp/"
                + recordId + "_piece_" + String.valueOf(idxPiece);

        File tmpFile = new File(tmpPath);
        FileUtils.delete(tmpFile);
        FileUtils.createOrExistsFile(tmpFile);
        return tmpPath;
    }

    /**
     * Replaces the mask with pieceNumber '0's, e.g. "000" for three pieces, and saves it on the
     * Record.
     */
    private synchronized void resetMask() {
        Log.d(TAG, "resetMask() called");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pieceNumber; i++) {
            sb.append('0');
        }
        mask = sb.toString();
        record.setSyncMask(mask);
        record.save();
    }

    /**
     * Sends the Handler a message one second later whose bundle maps "Key" to "SYNC_RECORD"; with
     * no Handler it does nothing.
     */
    private void notifyToSyncNext() {
        Log.d(TAG, "notifyToSyncNext() called");
        if (autoSyncServiceHandler == null) return;
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Key", "SYNC_RECORD");
        msg.setData(bundle);
        autoSyncServiceHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * upload handler
     */
    private synchronized void doUpload(final int parsedIndex) {
        Log.i(TAG, "doUpload() called with: idxPiece = [" + parsedIndex + "]");
        RecordService recordService = RetrofitClient.getInstance().create(RecordService.class);

        // Carries the record's metadata plus this piece's index and the total piece count taken
        // from pieceNumber.
        PieceDescription pieceDescription = new PieceDescription();
        pieceDescription.user_id = record.getUserId();
        pieceDescription.record_id = record.getRecordId();
        pieceDescription.fw_version = record.getFwVersion();
        pieceDescription.serial_number = record.getSerialNumber();
        pieceDescription.collect_time = record.getCollectTime();
        pieceDescription.body_status = record.getBodyStatus();
        pieceDescription.app_version = record.getAppVersion();
        pieceDescription.analysis_result = record.getAnalysisResult();
        pieceDescription.deviceAppInfo = record.getDeviceAppInfo();
        pieceDescription.gainArray = record.getGainArray();
        pieceDescription.errSeqNumber = record.getErrorSeqNumber();
        pieceDescription.index = parsedIndex;
        pieceDescription.total = pieceNumber;
        pieceDescription.consecutiveCollectUuid = record.getConsecutiveCollectUuid();
        pieceDescription.consecutiveCollectIndex = record.getConsecutiveCollectIndex();
        pieceDescription.collectPosition = record.getCollectPosition();
        pieceDescription.batteryPower = record.getBatteryPower();
        pieceDescription.temperatureArray = record.getTemperatureArray();
        pieceDescription.isPcg8k = record.isPcg8kOnly();
        pieceDescription.sampleRatePcg = record.getSampleRatePcg();

        // Gson writes it under PieceDescription's @SerializedName keys, and the JSON goes out as
        // the first multipart part.
        String jsonDescription = new Gson().toJson(pieceDescription);
        RequestBody description = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                jsonDescription);

        Log.d(TAG, "description = " + jsonDescription);
        AppLogger.debugTag(TAG, "doUpload: consecutive[" + pieceDescription.consecutiveCollectUuid + ": "
                + pieceDescription.consecutiveCollectIndex + "], ["
                + pieceDescription.index + "/" + pieceDescription.total + "]");

        // Sends the temp file that copyPieceContentToTmpFile filled, so that copy must run before
        // this call.
        File pieceFile = new File(pieces.get(parsedIndex).tmpFilePath);
        RequestBody fileBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), pieceFile);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("record_piece", pieceFile.getName(), fileBody);
        // No observeOn is applied, so the callbacks below, and the next piece's copy and upload
        // started from them, run on a background thread rather than the caller's.
        recordService.upload(description, filePart)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> response) {
                        Log.d(TAG, "onNext() called with: response = [" + response + "]");
                        // Only a success code moves on; any other result code leaves the record's
                        // status unchanged and sends no further piece.
                        if (response.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                            try {
                                JsonObject jsonObject = response.getData();
                                // The reply's flags hold the server's whole mask after this piece.
                                String serverMask = new Gson().fromJson(jsonObject, RecordStatus.class).getFlags();
                                Log.i(TAG, "doUpload: sync status from server:" + serverMask);
                                checkServerMask(parsedIndex, serverMask);
                            } catch (Exception e) {
                                e.printStackTrace();
                                record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                                record.save();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.errorTag(TAG, "onError: " + e.toString());
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            exception.code();
                            AppLogger.errorTag(TAG, "onError: upload returns " + exception.toString());
                        } else if (e instanceof FileNotFoundException) {
                            AppLogger.errorTag(TAG, "onError: No such file for this piece: " + e.toString());
                        }
                        record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                        record.save();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Fetches the server's mask for this record, delayed by 500 ms. A success code passes it to
     * checkMaskAndUpload; the flags-do-not-exist code resets the mask to all '0's so every piece
     * is uploaded from index 0; other codes do nothing; errors and parse failures mark the record
     * not yet synced.
     */
    private void getSyncStatus(String userId, String recordId) {
        RecordService recordService = RetrofitClient.getInstance().create(RecordService.class);
        recordService.getSyncStatus(userId, recordId)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<JsonObject> jsonObjectHttpResponse) {
                        if (jsonObjectHttpResponse.getResultCode() == ErrorCode.ERROR_SUCCESS) {
                            JsonObject jsonObject = null;
                            try {
                                jsonObject = jsonObjectHttpResponse.getData();
                                Log.d(TAG, "getSyncStatus onNext: response: " + jsonObject.toString());
                                RecordStatus recordStatus = new Gson().fromJson(jsonObject, RecordStatus.class);
                                checkMaskAndUpload(recordStatus.getFlags());
                            } catch (Exception e) {
                                e.printStackTrace();
                                record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                                record.save();
                            }
                        } else if (jsonObjectHttpResponse.getResultCode() == ErrorCode.ERROR_RECORD_FLAGS_DOES_NOT_EXIST) {
                            Log.i(TAG, "getSyncStatus: flag not exist, will sync all the pieces. ");
                            resetMask();
                            checkMaskAndUpload(mask);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.errorTag(TAG, "onError: " + e.toString());
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            exception.code();
                            AppLogger.errorTag(TAG, "onError: getSyncStatus returns " + exception.toString());
                        }

                        record.setSyncStatus(SyncStatus.NOT_SYNCED_YET.getValue());
                        record.save();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Byte range [start, start + size) of the zipped file plus the temp file that holds its copy
     * during upload; constructing one creates that empty temp file.
     */
    private class Piece {
        public int index;
        public long start;
        public long size;
        /**
         * Set from the piece's mask character when initPieces runs.
         */
        public boolean isFinished;
        public String tmpFilePath;

        Piece(int idx, long start, long size, boolean isFinished) {
            this.index = idx;
            this.start = start;
            this.size = size;
            this.isFinished = isFinished;
            this.tmpFilePath = generateTmpFile(idx);
        }

        @Override
        public String toString() {
            return "Piece(" + index + "): "
                    + "[" + start + "," + size + "]"
                    + ", uploaded=" + isFinished
                    + ", tmpFilePath = " + tmpFilePath;
        }
    }

    /**
     * JSON description sent with each piece; its fields are copied from the Record in doUpload,
     * with index and total identifying the piece.
     */
    private class PieceDescription {
        @SerializedName("user_id")
        public String user_id;
        @SerializedName("record_id")
        public String record_id;
        @SerializedName("serial_number")
        public String serial_number;
        @SerializedName("fw_version")
        public String fw_version;
        @SerializedName("gain")
        public String gainArray;
        @SerializedName("melexis_temperature_array")
        public String temperatureArray;
        @SerializedName("device_app_info")
        public String deviceAppInfo;
        @SerializedName("error_sequence_number")
        public int errSeqNumber;
        @SerializedName("app_version")
        public String app_version;
        @SerializedName("collect_time")
        public long collect_time;
        /**
         * Private, yet Gson still writes it, because Gson reads fields through reflection whatever
         * their access.
         */
        @SerializedName("collect_position")
        private String collectPosition;
        @SerializedName("battery_power")
        public int batteryPower;
        @SerializedName("body_status")
        public String body_status;
        @SerializedName("index")
        public int index;
        @SerializedName("total")
        public int total;
        @SerializedName("analysis_result")
        public String analysis_result;
        @SerializedName("consecutive_collect_uuid")
        public String consecutiveCollectUuid;
        @SerializedName("consecutive_collect_index")
        public int consecutiveCollectIndex;
        @SerializedName("is_pcg_8k")
        public boolean isPcg8k;
        @SerializedName("sample_rate_pcg")
        public int sampleRatePcg;

    }
}
