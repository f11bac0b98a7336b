/*
 * A background Swing task that sends one local file to a FileBox server and ends with an integer
 * status code. It first runs checkServerQuotaSize, which sends the file size with act=exam and
 * decodes the server's JSON reply. Only if that code is FILEBOX_OK does it stream the file as a
 * multipart/form-data POST with act=upload_only, reporting 0 to 100 progress as it goes. Both
 * steps store their outcome in the shared result field, which getResult and getMessage read
 * afterwards. Calling kill() sets a flag that the copy loop checks between buffers.
 */
package org.calvovo.upload;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

import net.arnx.jsonic.JSON;

/**
 * The Integer result is the status code from doInBackground, and progress is reported through
 * setProgress as a percentage.
 */
public class UploadLogic extends SwingWorker<Integer, Integer>{

    /**
     * Zero means success, 1 means cancelled and negative values are failures; the quota check
     * compares the server's JSON code against FILEBOX_OK.
     */
    static final int FILEBOX_OK                       =  0; // 正常終了
    static final int FILEBOX_CANCELED                 =  1; // 中断
    static final int FILEBOX_ERROR_FATAL              = -1; // 例外エラー
    static final int FILEBOX_ERROR_NOFILE             = -2; // ファイルが存在せえへん
    static final int FILEBOX_ERROR_TOO_LARGE_FILE     = -3; // 個別ファイルが大きすぎ！
    static final int FILEBOX_ERROR_EXCEEDS_DISK_QUOTA = -4; // 保存領域がいっぱい
    static final int FILEBOX_ERROR_EXCEEDS_USER_QUOTA = -5; // ユーザー容量制限で保存できず
    static final int FILEBOX_ERROR_CONNECTION         = -6; // サーバに接続できず

    protected String sendFileName; // 送信ファイル
    protected String targetServerURL; // アップロード先のFileBox URL
    protected String sessionId; // ワンタイム セッションID
    protected String uid; // 格納先ディレクトリを指定するユーザーID (nullなら指定なし)
    protected String gid; // 格納先ディレクトリを指定する グループID (nullなら指定なし)
    protected int permission; // アップロードするファイルの許可(unit)
    /**
     * Holds either the last decoded server reply or a locally built one with only its code set.
     */
    protected FileboxResult result;
    /**
     * Read by the copy loop before each buffer; once set, it makes the upload end as
     * FILEBOX_CANCELED.
     */
    protected boolean kill;    
    

    /**
     * Sends the file size in bytes, so a 1048576-byte file requests ...&size=1048576. Any
     * exception, including a bad URL or undecodable JSON, maps to FILEBOX_ERROR_CONNECTION.
     */
    public int checkServerQuotaSize(){

        try {

            File f = new File(sendFileName);

            //送りたいファイルのサイズを取得
            long size = f.length();

            //ポストを送りたいphpファイルのurlを指定
            URL url = new URL(targetServerURL 
                              + "/filebox.php?act=exam&size="
                              + size);    

            //接続
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Host", url.getHost());
            // The one-time session id goes in as the PHP session cookie, so the server can tie
            // this request to the logged-in session.
            conn.setRequestProperty("Cookie","PHPSESSID="+sessionId);

            //レスポンスを検査
            try (InputStream in = conn.getInputStream()) {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                String responseData=null;          
                // Each line overwrites result, so only the last JSON line decides the returned
                // code.
                while((responseData=bReader.readLine())!=null){
                    result=JSON.decode(responseData,FileboxResult.class);
                    Log.by.fine(responseData);
                }
            }
        } catch (Exception e){
            result=new FileboxResult();
            result.code=FILEBOX_ERROR_CONNECTION; // jsonエラー,接続エラーなど
        }
        return result.code;
    }    
    
    public UploadLogic(String sendFileName,String targetServerURL,String sessionId, String uid, String gid, boolean permission) {
        this.sendFileName  =  sendFileName;  // 送信ファイル
        this.targetServerURL=targetServerURL; // アップロード先のFileBox URL
        this.sessionId     =  sessionId;     // ワンタイム セッションID
        this.uid           =  uid;           // 格納先ディレクトリを指定するユーザーID (nullなら指定なし)
        this.gid           =  gid;           // 格納先ディレクトリを指定する グループID (nullなら指定なし)
        this.permission    =  permission?0:2;// アップロードするファイルの許可(unit) ,true=0,false=2
        this.kill          =  false;
    }    

    /**
     * This only sets a flag, so the transfer stops after the buffer currently being written at
     * most.
     */
    public void kill (){this.kill = true;}

    
  public int multipartFileUploadByMyself(){
      
      Log.by.fine("UploadLogic# multipartFileUploadByMyself() Begin.");
      setProgress(0);      
      String boundary = getBoundary(sendFileName);
      
    try {
        //送信するファイル
        File f = new File(sendFileName);
                
        //ポストを送りたいphpファイルのurlを指定
        String urlString = targetServerURL 
                           + "/filebox.php?act=upload_only";
        
        // uid and gid are added only when non-null; gid is also sent as group_folder.
        if(uid != null) {
            urlString = urlString +"&uid="+ uid;
        }
        if(gid != null) {
            urlString = urlString + "&gid="+ gid
                                  + "&group_folder="+ gid; // 旧バージョン呼び出しのための対策
        }               
        // unit is 0 or 2, taken from the constructor's boolean.
        urlString = urlString + "&unit=" + permission;
        
        URL url = new URL(urlString);                
        
        //接続
        URLConnection conn = url.openConnection(); //URL接続からURLConnectionを作成

        //入出力を許可して、ヘッダにパラメータを宣言
        conn.setDoOutput(true); // postデータを送信できるようにする

        //ファイルを上げるのでmultipart/form-dataにする(boundaryが必要)
        conn.setRequestProperty("Content-Type", "multipart/form-data;  boundary=" + boundary);//boundaryを指定

        //複数の言語をサポートしている時の言語指定
        conn.setRequestProperty("Accept-Language", "ja");
        
        conn.setRequestProperty("Host", url.getHost());
        
        //Cookieの指定
        conn.setRequestProperty("Cookie","PHPSESSID="+sessionId);

        //更新があるまでキャッシュしない
        conn.setRequestProperty("Pragma", "no-cache");                        

        Log.by.fine("#############(utf-8)"+f.getAbsolutePath());

        String filename = f.getAbsolutePath();            
        // The absolute path is used as the filename and is encoded in UTF-8, so non-ASCII
        // characters count as several bytes.
        String contentDisposition = "Content-Disposition: form-data; name=\"" + Applet.UPLOAD_CGI_SPECIFIC_PARAMETER_NAME + "\"; filename=\"" + filename + "\"" + "\r\n";
        Log.by.fine("#############(Content-Disposition)"+contentDisposition);        

        // 本文の長さを先に宣言し、ファイルをメモリに溜めずに書いた分だけ送る
        ((HttpURLConnection)conn).setFixedLengthStreamingMode(("--" + boundary + "\r\n").length()
                + contentDisposition.getBytes("utf-8").length + "Content-Type: application/octet-stream\r\n\r\n".length()
                + f.length() + ("\r\n" + "--" + boundary + "--").length());

        //ファイルデータの送信 (開けないファイルなら、ヘッダも本文も送らない)
        BufferedInputStream fileDataIn = new BufferedInputStream(new FileInputStream(f));
        DataOutputStream dos;
        try (fileDataIn) { // 送信エラーでもファイルを閉じる
            //データの送信
            dos = new DataOutputStream(conn.getOutputStream());

            //データの整形
            dos.writeBytes("--" + boundary + "\r\n");
            dos.write(contentDisposition.getBytes("utf-8"));

            dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

            byte[] buf = new byte[8192];
            long count=0;
            int r;
            // When kill is set, the loop stops early and the connection is cut without the closing
            // boundary, so the server keeps no part of the file; the code becomes CANCELED.
            while(!kill && (r = fileDataIn.read(buf, 0, buf.length))!=-1){
                dos.write(buf, 0, r);
                count = count + r;
                // For example, 16384 of 65536 bytes gives 25. For an empty file, the first read
                // returns -1, so this division never runs.
                int percent = (int) (count * 100 / f.length());
                setProgress(percent);
            }
        }

        if(kill){
            // 中止: 終端を送らずに接続を切る
            ((HttpURLConnection)conn).disconnect();
        } else {
            //データ終了を宣言
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundary + "--");

            //データの送信と閉
            dos.flush();
            // Closing the stream finishes the request body before the response is read.
            dos.close();

            //レスポンスを検査
            try (InputStream in = conn.getInputStream()) {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
                String responseData=null;
                // If the server sends no lines, result keeps whatever it held before, such as the
                // quota check's reply.
                while((responseData=bReader.readLine())!=null){
                    Log.by.fine(responseData);
                    if(responseData != null){
                        result=JSON.decode(responseData,FileboxResult.class);
                    }                
                }
            }
        }

          // Cancellation replaces any reply with a result carrying only FILEBOX_CANCELED.
          if(!kill){
              Log.by.fine("UploadLogic# multipartFileUploadByMyself() success.");
          } else {
              Log.by.fine("UploadLogic# multipartFileUploadByMyself() canseled.");
              result = new FileboxResult();
              result.code = FILEBOX_CANCELED;
          }

        } catch (MalformedURLException  ex) {
            ex.printStackTrace();
            Log.by.severe("URL instantication failed. cause invalid url.");
            result = new FileboxResult();
            result.code = FILEBOX_ERROR_CONNECTION;

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.by.severe("Failed to connect or send error occured.");
            result = new FileboxResult();
            result.code = FILEBOX_ERROR_CONNECTION;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.by.severe("Fatal error.");
            result = new FileboxResult();
            result.code = FILEBOX_ERROR_FATAL;
        }
        // This runs on every path, including failure and cancellation, so listeners always see
        // 100.
        setProgress(100);
        return result.code;
    }


    /**
     * Returns the same boundary for every file without reading the argument; the body adds two
     * more hyphens in front of it.
     */
    private static String getBoundary(String sendFileName) {
    return "--TestBNDY";
    }

    /**
     * This runs on the worker thread, and the upload starts only when the quota check returns
     * zero.
     */
    @Override
    protected Integer doInBackground(){
        // サーバのクォータチェック
        int code = checkServerQuotaSize();
        if (code != FILEBOX_OK){ // ファイル転送サーバの
            return code; // 空きスペース不足 ＆ ユーザ容量不足
        }
        code = multipartFileUploadByMyself();
        return code;
    }

    /**
     * Only valid after a check or upload has set result.
     */
    int getResult(){
        return result.code;
    }

    String getMessage(){
        return result.message;
    }
    
}
