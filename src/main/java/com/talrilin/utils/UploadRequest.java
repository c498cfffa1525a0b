/*
 * OkHttp request body that streams a file from byte fromByte as application/octet-stream in 64 KiB
 * reads. After each chunk it reports the absolute position to ControllerListener. Each writeTo
 * reopens the file through init. It stops at end of file, on cancel, or once more than
 * MAX_SINGLE_UPLOAD_SIZE bytes have gone in that call. uploadedByte keeps the last position
 * reached, and a 200 ms pause follows each chunk.
 */
package com.talrilin.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;

public class UploadRequest extends RequestBody {
    /**
     * The limit is checked after each write: 80 chunks of 65536 equal exactly 5242880 and
     * continue, so one call sends 81 chunks, 5308416 bytes.
     */
    public static  long MAX_SINGLE_UPLOAD_SIZE = 5 * 1024 * 1024;//5M
    int chunk_size=64*1024;
    int bufferLength=0;
    private RandomAccessFile accessFile;
    private long fromByte;
    /**
     * Absolute file offset after the last chunk written, not a count for this call.
     */
    private long uploadedByte;
    private long fileSize;
    private String path;
    long uploadedSingleSize=0;
    public long getUploadedByte() {
        return uploadedByte;
    }

    private final ControllerListener controllerListener;

    public UploadRequest(String path, long fromByte, long fileSize, ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
        this.fileSize = fileSize;
        this.path = path;
        this.fromByte = fromByte;
        init();
    }
    /**
     * Closes any file left open before reopening it at fromByte.
     */
    public void init(){
        try {
            Util.closeQuietly(accessFile);
            accessFile = new RandomAccessFile(path, "r");
            if(fromByte>0){
                // The start offset is fromByte, at construction and again at each writeTo.
                accessFile.seek(fromByte);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }
    private String contentLength;
    private volatile boolean cancel=false;
    /**
     * The flag is checked before each read; the listener is told at once.
     */
    public void cancel(){
        cancel=true;
        controllerListener.cancel();
    }
    public boolean isContinue(){

        return !cancel;
    }
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        byte[] buffer = new byte[chunk_size];
        // A body written again, as on a retry, is read again from fromByte and counted anew.
        init();
        uploadedSingleSize=0;
        //记录读取位置
        long pos =fromByte;
        try {
            //读取文件
            while(!cancel&&(bufferLength = accessFile.read(buffer)) > 0){
                uploadedSingleSize+=bufferLength;
                pos+=bufferLength;
                sink.write(buffer, 0, bufferLength);
                sink.flush();
                uploadedByte=pos;
                //刷新进度条
                controllerListener.progress(pos, fileSize, pos == fileSize);
                if(uploadedSingleSize>MAX_SINGLE_UPLOAD_SIZE){
                    //单次上传上限
                   return;
                }
                // An interrupt during the pause ends the write through the catch below.
                Thread.sleep(200);


            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            // Runs on every exit, including the early return at the size limit.
            Util.closeQuietly(sink);
            Util.closeQuietly(accessFile);
        }
    }
    interface ControllerListener{
        void progress(long currentBytes, long totalBytes, boolean done);
        void cancel();
    }


}
