/*
 * Downloads a given number of MP4 segments over HTTP or HTTPS and joins them into one MP4 in the
 * app cache without re-encoding. prepare is the entry point: under a global lock it checks its
 * input and returns a cached file if that file still validates. Otherwise it downloads each
 * segment into a fresh work directory with retries, muxes them with MediaExtractor and MediaMuxer,
 * and shifts timestamps by the accumulated segment durations. It then validates the output,
 * renames it into place and writes a small JSON meta file. check() enforces cancellation and a
 * deadline between steps, cancel() and clear() stop running work from other threads, and
 * cachedKeys reads the meta files back.
 */
package top.calnono.shuati;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HqHeadMerger {
  /**
   * 125829120 is 120 * 1024 * 1024 bytes, the ceiling for the staging budget.
   */
  private static final long INPUT_LIMIT = 125829120L;
  /**
   * Serializes prepare runs and the deletion in clear, so clear's delete waits until any prepare
   * holding the lock has finished.
   */
  private static final Object LOCK = new Object();
  /**
   * Maps each in-flight merger to its target file so clear can cancel them; entries are removed on
   * cancel, on a cache hit and in prepare's finally block.
   */
  private static final Map<HqHeadMerger, File> PINS = new ConcurrentHashMap<>();
  /**
   * Volatile so that cancel, called from another thread, sees the connection download has open and
   * can disconnect it.
   */
  private volatile HttpURLConnection connection;
  private long deadline;  // 按片头总时长重算，串行等待计入超时
  private long inputLimit = INPUT_LIMIT;  // 暂存预算；实际按当时可用空间降低
  private volatile boolean cancelled;
  /**
   * Written by download from a Retry-After header and read by prepare's wait between attempts;
   * download resets it to 2 on each call.
   */
  private int retrySeconds = 2;

  public interface Progress {
    void update(int done, int total, String phase);
  }

  /**
   * No-op default; prepare replaces it so mux can report merge progress.
   */
  private Progress currentProgress = (done,total,phase)->{};

  /**
   * A running prepare notices the flag at its next check; disconnecting on a separate thread lets
   * the caller return without waiting on the network.
   */
  public void cancel() {
    cancelled = true;
    PINS.remove(this);
    HttpURLConnection c = connection;
    if (c != null) new Thread(c::disconnect, "hq-cancel").start();
  }

  public static void clear(Context ctx) {
    // 立即终止下载/合并中的准备任务，再异步执行删除，避免主线程阻塞
    for (HqHeadMerger x : PINS.keySet()) x.cancel();
    new Thread(() -> { synchronized(LOCK) { remove(root(ctx)); } }, "hq-clear").start();
  }

  private static File root(Context ctx) {
    return new File(ctx.getCacheDir(), "shuati-hq-head");
  }

  /**
   * Returns a JSON array string of keys whose cached output is complete. A meta file counts only
   * if its name matches the 64-hex .mp4.meta pattern, it is at most 512 bytes and read in one
   * piece, and the sibling mp4 exists with the recorded non-zero size. Any read or parse error
   * skips that entry, and a key shared by several entries appears once.
   */
  public static String cachedKeys(Context ctx) {
    Set<String> keys = new HashSet<>(); File root = root(ctx); File[] files = root.listFiles();
    if (files != null) for (File meta : files) {
      if (!meta.getName().matches("[a-f0-9]{64}\\.mp4\\.meta") || meta.length() > 512) continue;
      try (FileInputStream in = new FileInputStream(meta)) {
        byte[] buf = new byte[(int) meta.length()]; if (in.read(buf) != buf.length) continue;
        // Dropping the last 5 characters strips ".meta", turning "<id>.mp4.meta" into "<id>.mp4".
        JSONObject json = new JSONObject(new String(buf,"UTF-8")); File mp4 = new File(root, meta.getName().substring(0, meta.getName().length()-5));
        String key = json.getString("key");
        if (key.matches("[a-f0-9]{64}") && mp4.isFile() && mp4.length()>0 && mp4.length()==json.getLong("size")) keys.add(key);
      } catch (Exception ignored) {}
    }
    return new JSONArray(keys).toString();
  }

  /**
   * Writes to a .tmp file, syncs it, then renames it, so a reader sees either the old meta or a
   * complete new one; on any failure the temp file is deleted.
   */
  private static void index(File mp4, String key) {
    File tmp = new File(mp4.getPath() + ".meta.tmp");
    try {
      JSONObject json = new JSONObject().put("key", key).put("size", mp4.length());
      try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(json.toString().getBytes("UTF-8")); out.getFD().sync(); }
      if (!tmp.renameTo(new File(mp4.getPath() + ".meta"))) tmp.delete();
    } catch (Exception e) { tmp.delete(); }
  }

  /**
   * Throws on cancel, thread interrupt or a passed deadline; it is called between steps and inside
   * every long loop.
   */
  private void check() throws IOException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("片头准备已取消");
    if (SystemClock.elapsedRealtime() >= deadline) throw new IOException("片头准备超时，请重试");
  }

  public File prepare(Context ctx, String key, String[] urls, long[] durationMs,
                      int count, Progress progress) throws Exception {
    currentProgress=progress;
    deadline=SystemClock.elapsedRealtime()+540000L;//预留9分钟
    synchronized(LOCK) {
      check();
      if (Build.VERSION.SDK_INT < 25) throw new IOException("当前系统不支持高清片头无损封装，请选择480");
      // The key must be exactly 64 lowercase hex characters, and count must fit within both
      // arrays.
      if (key==null || !key.matches("[a-f0-9]{64}") || urls==null || durationMs==null || count<1 || count>urls.length || count>durationMs.length) throw new IOException("高清片头参数不完整");
      // Each segment must last 1 to 60000 ms; three segments of 20000 ms give a total of 60000.
      long total=0; for(int i=0;i<count;i++){ if(durationMs[i]<=0||durationMs[i]>60000) throw new IOException("分片时长异常"); total+=durationMs[i]; }
      MessageDigest d=MessageDigest.getInstance("SHA-256");
      // The id hashes the key together with the first count durations, so the same key with
      // different timings, such as "[20000, 20000]" versus "[20000, 15000]", gets a different
      // file.
      String id=hex(d.digest((key + ":mux-v3:" + Arrays.toString(Arrays.copyOf(durationMs,count))).getBytes("UTF-8")));
      File root=root(ctx); root.mkdirs(); File dst=new File(root,id+".mp4"); PINS.put(this, dst);
      // A track count of -1 skips the track-count check; a hit refreshes the mtime and meta, while
      // a failed validation deletes the file and falls through to rebuild it.
      if(dst.isFile()) { try { validate(dst,total,-1); dst.setLastModified(System.currentTimeMillis()); index(dst,key); progress.update(count,count,"缓存命中"); PINS.remove(this); return dst; } catch(Exception ee){ dst.delete(); progress.update(0,count,"缓存失效"); } }
      progress.update(0, count, "下载");
      // Deletes work- directories left by earlier runs; while LOCK is held, no other prepare is
      // using one.
      File[] old=root.listFiles(); if(old!=null){ Arrays.sort(old,Comparator.comparingLong(File::lastModified)); for(File f:old) if(f.getName().startsWith("work-")) remove(f); }
      // 暂存预算取可用空间扣除64MB余量后的一半，最多120MB。
      inputLimit = Math.min(INPUT_LIMIT, Math.max(0, (root.getUsableSpace() - 64L*1024*1024) / 2));
      // For example, 300 MB usable gives (300-64)/2 = 118 MB, while 65 MB usable gives 0.5 MB and
      // stops here.
      if (inputLimit < 1024*1024) throw new IOException("手机存储空间不足，请清理后重试");
      // The deadline is at least 9 minutes, or twice the total duration if that is longer: a
      // 400000 ms total gives 800000 ms.
      deadline=SystemClock.elapsedRealtime()+Math.max(540000L,total*2);
      // A random name per run keeps work files apart; head.part is the mux output before
      // publishing.
      File work = new File(root, "work-" + UUID.randomUUID()); if (!work.mkdirs()) throw new IOException("创建片头临时目录失败"); File tmp=new File(work,"head.part");
      try {
        // Each segment gets up to three attempts, with waits of retrySeconds*10 ticks of 100 ms
        // that check for cancel. Its byte budget is inputLimit minus the bytes already stored, so
        // all segments together stay within inputLimit.
        List<File> files=new ArrayList<>(); long used=0; for(int i=0;i<count;i++){ check(); File f=new File(work,i+".mp4"); for(int attempt=0;;attempt++){ try{download(urls[i],f,inputLimit-used);break;}catch(IOException e){f.delete();check();if(attempt>=2)throw e; for(int s=0;s<retrySeconds*10;s++){check();Thread.sleep(100);} } } used+=f.length(); files.add(f); progress.update(i+1,count,"下载"); }
        // mux returns the number of tracks written, which validate then requires in the output.
        check(); progress.update(count,count,"合并"); int tracks = mux(files, durationMs, tmp); check();
        // The rename publishes the finished file within the same directory, and meta is written
        // only after it succeeds. The finally block removes the work directory, including
        // head.part if publishing failed.
        validate(tmp,total,tracks); if(tmp.length()>inputLimit||!tmp.renameTo(dst)) throw new IOException("发布片头成品失败"); index(dst,key); return dst;
      } finally { remove(work); PINS.remove(this); }
    }
  }

  /**
   * Follows redirects by hand, up to six responses, checking the protocol of every hop; "warm=1"
   * is added to the query with ? or & as needed.
   */
  private void download(String url, File out, long budget) throws IOException {
    retrySeconds=2; URL u=new URL(url + (url.contains("?") ? "&" : "?") + "warm=1");
    for(int n=0;n<6;n++){ check(); if(!"https".equals(u.getProtocol())&&!"http".equals(u.getProtocol()))throw new IOException("分片协议异常"); HttpURLConnection c=(HttpURLConnection)u.openConnection(); connection=c; c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
      // On 429 or 503, Retry-After is clamped to 1..60 seconds, or falls back to 2; the code is
      // still not 200, so it throws and prepare waits that long before retrying. An oversized
      // Content-Length is rejected before reading, and streamed bytes are also counted against the
      // budget.
      try{ int code=c.getResponseCode(); if(code>=300&&code<400){ String loc=c.getHeaderField("Location"); if(loc==null)throw new IOException("缺少分片重定向"); u=new URL(u,loc); continue;} if(code==429||code==503)try{retrySeconds=Math.max(1,Math.min(60,Integer.parseInt(c.getHeaderField("Retry-After"))));}catch(Exception ignore){retrySeconds=2;} if(code!=200||c.getContentLengthLong()>budget) throw new IOException("分片下载失败或超过缓存上限："+code); long total=0; try(InputStream in=c.getInputStream(); FileOutputStream finalOut=new FileOutputStream(out)){ byte[] b=new byte[65536]; int r; while((r=in.read(b))!=-1){ check(); total+=r; if(total>budget) throw new IOException("手机存储空间不足，请清理后重试"); finalOut.write(b,0,r); } finalOut.getFD().sync(); }
          // With an unknown length (-1), any positive byte count is accepted; a known length must
          // match exactly.
          if(total<=0||(c.getContentLengthLong()>=0&&total!=c.getContentLengthLong())) throw new IOException("分片下载不完整"); return;
      } finally { c.disconnect(); if(connection==c)connection=null; }
    }
    // Reached only after six responses in a row were redirects.
    throw new IOException("分片重定向次数过多");
  }

  /**
   * The first segment's tracks define the output; later segments must have the same count and
   * compatible formats, and their sample times are shifted by offset (previous durations in µs)
   * plus boundaryShift.
   */
  private int mux(List<File> files, long[] durationMs, File tmp) throws Exception {
    MediaMuxer mux = new MediaMuxer(tmp.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    List<MediaFormat> formats=new ArrayList<>(); List<Integer> ids=new ArrayList<>(); long offset=0; boolean started=false; long[] nextPts=null;
    try {
      for(int seg=0; seg<files.size(); seg++) {
        check(); MediaExtractor ex=new MediaExtractor(); try {
          ex.setDataSource(files.get(seg).getPath());
          if(seg>0 && ex.getTrackCount()!=formats.size()) throw new IOException("分片轨道数量变化");
          // The read buffer starts at 4 MB and grows to the largest KEY_MAX_INPUT_SIZE; anything
          // over 32 MB is rejected on the next line.
          int max=4<<20; long minPts=Long.MAX_VALUE; long[] firstPts=new long[ex.getTrackCount()];
          // Each track is selected alone to read its first sample time, then unselected before the
          // next one.
          for(int i=0;i<ex.getTrackCount();i++){ MediaFormat f=ex.getTrackFormat(i); String m=f.getString("mime"); if(m==null||(!m.startsWith("video/")&&!m.startsWith("audio/"))) throw new IOException("存在未支持的媒体轨道"); if(seg==0){formats.add(f); ids.add(mux.addTrack(f));} else if(!compatible(formats.get(i), f)) throw new IOException("分片编码参数发生变化"); if(f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) max=Math.max(max,f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)); ex.selectTrack(i); long pts=ex.getSampleTime(); firstPts[i]=pts; if(pts>=0) minPts=Math.min(minPts,pts); ex.unselectTrack(i); }
          if(formats.isEmpty()||minPts==Long.MAX_VALUE||max>(32<<20)) throw new IOException("空媒体或样本过大");
          // Zeros for the first segment give a shift of 0 whenever its first times are 0 or more.
          if(nextPts==null) nextPts=new long[formats.size()];
          // 只修正分片间的边界累计漂移；逐样本验证时间范围和时长。
          long boundaryShift = boundaryShift(offset, firstPts, nextPts);
          // A boundary shift of more than 1,000,000 µs (1 s) is rejected.
          if(boundaryShift>1000000L) throw new IOException("分片接缝累计偏移异常");
          if(!started){mux.start();started=true;} for(int i=0;i<formats.size();i++)ex.selectTrack(i); ByteBuffer b=ByteBuffer.allocateDirect(max); MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); long[] last=new long[formats.size()]; Arrays.fill(last,-1); long[] lastInputPts=new long[formats.size()]; Arrays.fill(lastInputPts,-1); long[] minDelta=new long[formats.size()]; Arrays.fill(minDelta,Long.MAX_VALUE);
          // A sample may run up to 250 ms past the segment duration: a 20000 ms segment allows pts
          // up to 20,250,000 µs. minDelta keeps each track's smallest gap between distinct times.
          while(ex.getSampleTrackIndex()>=0){ check(); int ti=ex.getSampleTrackIndex(); b.clear(); int size=ex.readSampleData(b,0); if(size<0)break; long pts=ex.getSampleTime(); if(pts<0||pts>durationMs[seg]*1000L+250000L||size>max) throw new IOException("分片时间轴异常"); if((ex.getSampleFlags()&MediaExtractor.SAMPLE_FLAG_ENCRYPTED)!=0) throw new IOException("不支持加密样本封装"); info.set(0,size,offset+boundaryShift+pts, (ex.getSampleFlags()&MediaExtractor.SAMPLE_FLAG_SYNC)!=0?MediaCodec.BUFFER_FLAG_KEY_FRAME:0); mux.writeSampleData(ids.get(ti),b,info); if(lastInputPts[ti]>=0&&lastInputPts[ti]!=pts) minDelta[ti]=Math.min(minDelta[ti],Math.abs(pts-lastInputPts[ti])); lastInputPts[ti]=pts; last[ti]=Math.max(last[ti],pts); ex.advance(); }// 不信任容器，逐单元核对时间轴
          // Each track's last sample must fall within 500 ms of the segment duration.
          for(int i=0;i<last.length;i++) if(last[i]<0||Math.abs(last[i]-durationMs[seg]*1000L)>500000L) throw new IOException("分片轨道缺失或时长不匹配");
          // Next start is the shifted last time plus the smallest gap, or 1 µs if none: offset 0,
          // shift 0, last 19,960,000 and gap 40,000 give 20,000,000. offset advances by the
          // nominal duration, not the measured one.
          for(int i=0;i<last.length;i++) nextPts[i]=offset+boundaryShift+last[i]+(minDelta[i]==Long.MAX_VALUE?1:minDelta[i]); offset += durationMs[seg]*1000L; currentProgress.update(seg+1,files.size(),"合并"); if(tmp.length()>inputLimit) throw new IOException("手机存储空间不足，请清理后重试");
        } finally { ex.release(); }
      } mux.stop();
    } finally { mux.release(); } return formats.size();
  }

  // 计算让每条轨道的首个样本不早于其上一分片末尾所需的统一平移量。
  static long boundaryShift(long offset, long[] firstPts, long[] nextPts) {
    // Tracks with no sample (-1) are skipped, and the result is never negative. With offset
    // 20,000,000, nextPts 20,010,000 and firstPts 0, the shift is 10,000.
    long shift=0; for(int i=0;i<firstPts.length;i++) if(firstPts[i]>=0) shift=Math.max(shift,nextPts[i]-offset-firstPts[i]);
    return shift;
  }
  /**
   * Both formats must agree on whether each key is present and on its value; csd buffers are
   * compared through duplicates, so the originals' positions stay unchanged.
   */
  private static boolean compatible(MediaFormat a, MediaFormat b) {
    for (String k:new String[]{"mime","width","height","sample-rate","channel-count","profile","level"}) {
      if(a.containsKey(k)!=b.containsKey(k)) return false; if(a.containsKey(k)) { if("mime".equals(k)){if(!a.getString(k).equals(b.getString(k)))return false;} else if(a.getInteger(k)!=b.getInteger(k))return false; }
    }
    for (String k:new String[]{"csd-0","csd-1","csd-2"}) {
      ByteBuffer x=a.getByteBuffer(k), y=b.getByteBuffer(k); if(x==null?y!=null:(y==null||!x.duplicate().equals(y.duplicate()))) return false;
    } return true;
  }

  /**
   * Every track duration must be within 1000 ms of expectedMs and at least one track must be
   * video; expectedTracks of 0 or less skips the count check.
   */
  private static void validate(File f, long expectedMs, int expectedTracks) throws IOException {
    if(!f.isFile()||f.length()==0) throw new IOException("片头成品为空"); MediaExtractor ex=new MediaExtractor(); try{ ex.setDataSource(f.getPath()); if(expectedTracks>0&&ex.getTrackCount()!=expectedTracks) throw new IOException("成品丢失轨道"); boolean video=false; for(int i=0;i<ex.getTrackCount();i++){MediaFormat x=ex.getTrackFormat(i);video|=x.getString("mime").startsWith("video/");if(!x.containsKey(MediaFormat.KEY_DURATION)||Math.abs(x.getLong(MediaFormat.KEY_DURATION)/1000-expectedMs)>1000)throw new IOException("成品时长校验失败");} if(!video)throw new IOException("成品缺少视频轨道"); }finally{ex.release();}
  }
  /**
   * Two lowercase digits per byte, so a 32-byte SHA-256 digest gives 64 characters, matching the
   * key pattern.
   */
  private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.US,"%02x",x));return s.toString();}
  private static long size(File f){if(!f.isDirectory())return f.length();File[] all=f.listFiles();long t=0;if(all!=null)for(File x:all)t+=size(x);return t;}

  /**
   * Deletes depth-first, so directory contents go before the directory itself; for a plain file
   * listFiles returns null and only the file is deleted.
   */
  private static void remove(File f){File[] all=f.listFiles();if(all!=null)for(File x:all)remove(x);f.delete();}
}
