/*
 * Downloads a Retrofit response body into a ".tmp" file next to the target path, and renames it to
 * the target once its length matches the expected size. When the headers allow ranges, the
 * download resumes at the temp file's current length. The constructor stores the response, path
 * and Controller. parseAndDownload must then run off the main thread and does the whole job,
 * reporting through Controller.progress. cancel sets a volatile flag that the read loop checks
 * after each buffer. isSupportRange and isGzipContent read the headers that decide whether to
 * resume and whether to decompress.
 */
package com.talrilin.utils;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class DownloadParseBodyImpl {
    private InputStream in;
    /**
     * Volatile because cancel is called from another thread while parseAndDownload loops on its
     * own thread.
     */
    volatile boolean isCancel = false;
    private File mTemporaryFile;
    private File mStoreFile;
    Controller listener;
    /** 存放 缓存文件的 写入 */
    private RandomAccessFile tmpFileRaf;
    Response<ResponseBody> response;
    ResponseBody body;
    String path;
    /**
     * The body is taken only for a non-null response, but parseAndDownload reads body and response
     * without checks, so it needs a non-null response.
     */
    public DownloadParseBodyImpl(Response res, String cachePath, Controller callBack){
        this.listener=callBack;
        this.response =res;
        this.path = cachePath;
        if(response !=null)
        this.body= response.body();
    }

    /**
     * Only raises the flag: the loop stops after writing and reporting the current buffer, and an
     * incomplete temp file is kept for a later resume.
     */
    public void cancel(){
        isCancel=true;
        Log.i("xxc", "DownloadParseBodyImpl cancle:" );
    }

    public void parseAndDownload() {
        //判断是否是在子线程中
        if (Looper.myLooper() == Looper.getMainLooper() ) {
            throw new RuntimeException("current thread is main thread!!!");
        }
        //创建缓存文件和目标文件对象
        mTemporaryFile = new File(path+".tmp");
        mStoreFile = new File(path);
        createDirOrFile();

        // The temp file's length is the resume offset, and it is 0 for a file just created.
        long localPos = mTemporaryFile.length();
        long fileSize=body.contentLength();
        // contentLength is -1 when the size is unknown, and only the remaining part for a resumed
        // 206 answer. The total is then taken after the slash in Content-Range, e.g.
        // "bytes 7777-8888/999999" gives 999999.
        if(fileSize<0||response.code()==206){
            String contentRange = response.headers().get("content-range");
            if(contentRange!=null&&contentRange.indexOf("/")!=-1) {
                String[] split = contentRange.split("/");
                fileSize = Long.valueOf(split[split.length - 1]);
            }
        }
        Log.i("xxc", "parseAndDownload: mStoreFile.getPath()=>"+mStoreFile.getPath()+",mStoreFile.exists()=>"+mStoreFile.exists());
        // A target already of the full size counts as done: for a total of 999999 and a
        // 999999-byte file, the temp file is deleted and progress(999999, 999999, true) is
        // reported without reading the body.
        if(fileSize>0&& mStoreFile.exists()&& mStoreFile.length()==fileSize){
            mTemporaryFile.delete();
            //当前文件已存在，表示下载完成
            listener.progress( fileSize, fileSize,true);
            return;
        }

        /** 当前 写入 缓存文件的位置 */
       long  curr = 0;
        try {

            tmpFileRaf = new RandomAccessFile(mTemporaryFile, "rw");

            // Resuming appends at localPos; otherwise the temp file is cut to zero so old bytes
            // cannot trail the new ones.
            final boolean isSupportRange = isSupportRange(response);
            if (isSupportRange) {
                // 从上次的位置，继续下载
                curr = localPos;
                tmpFileRaf.seek(curr);
            } else {
                // 不支持，从头下载
                tmpFileRaf.setLength(0);
            }
            in=body.byteStream();
            // Decompresses only for "Content-Encoding: gzip" when the stream is not already a
            // GZIPInputStream.
            if(isGzipContent(response)&&!(in instanceof GZIPInputStream)){
                    in  =  new GZIPInputStream(in);
            }
            Log.i("xxc", "parseAndDownload: support=>"+isSupportRange+",fileSize=>"+fileSize+",in.available()=>"+in.available());
            int bufferSize = 512 * 1024;
                byte[] buffer = new byte[bufferSize];
                int len;
                //最后一次刷新时间(默认为0）
                long old = 0;
                while ((len = in.read(buffer)) != -1) {
                    tmpFileRaf.write(buffer, 0, len);
                    curr = curr + len;
                    //每500毫秒刷新一次或者下载完成、取消时刷新一次
                    long currentTime = System.currentTimeMillis();
                    // Reports at most every 500 ms, plus on reaching fileSize or on cancel.
                    // Resumed at 0 with fileSize 1000000, a last read ending at curr 1000000
                    // reports done as true.
                    if (currentTime - old >= 500 || curr == fileSize||isCancel) {
                        old = currentTime;
                        listener.progress( curr, fileSize, curr == fileSize);
                    }
                    if(isCancel){
                        break;
                    }
                }
                // Without a size in the headers, the end of the body is the end of the file.
                if(fileSize<0&&!isCancel){
                    fileSize=curr;
                    listener.progress( curr, fileSize, true);
                }
                //判断文件总大小是否等于当前的下载文件的大小
                if(mTemporaryFile.length() ==fileSize){
                    mTemporaryFile.renameTo(mStoreFile);
                }

        } catch (FileNotFoundException e) {
            // I/O errors leave as unchecked exceptions after the finally block has closed the
            // streams.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }finally {
            try {
                if (in != null)
                    in.close();
                if (body != null) {
                    body.close();
                }
                if (tmpFileRaf != null)
                    tmpFileRaf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断文件夹和文件是否存在,不存在就创建子目录
     */
    public void createDirOrFile() {
        if (!mTemporaryFile.exists()) {
            try {
                mTemporaryFile.getParentFile().mkdirs();
                mTemporaryFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 根据响应头，来判断，是否支持（断点）
     * */
    public boolean isSupportRange(Response response) {
        if (response == null){
            return false;
        }
        //Accept-Ranges:bytes
        if (TextUtils.equals(response.headers().get("Accept-Ranges"), "bytes")){
            return true;
        }

        //content-range: bytes 7777-8888/999999
        final String value = response.headers().get("Content-Range");
        if(value != null && value.startsWith("bytes")){
            return true;
        }

        return false;
    }


    /**
     * 根据响应头，来判断，是否支持gzip压缩
     * */
    public boolean isGzipContent(Response response) {
        if (response == null){
            return false;
        }
        if (TextUtils.equals(response.headers().get("Content-Encoding"), "gzip")){
            return true;
        }
        return false;
    }
    /**
     * totalBytes is -1 while the size is unknown, until the final call gives the byte count read.
     */
    interface Controller {
        void progress(long currentBytes, long totalBytes, boolean done);
    }
}
