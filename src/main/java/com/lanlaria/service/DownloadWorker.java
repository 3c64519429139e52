/*
 * Runs one download task from start to finish on a worker thread. run() passes control to
 * handleResult(), which calls startDownload() and turns its numeric outcome into listener
 * callbacks, task state changes and retries. startDownload() requests the URL (plain, backup or
 * mirror-host), compares the server length with any local file, and splits the byte range into up
 * to five segments. Each segment is fetched by a SegmentDownloader on service.executor and polled
 * once a second for progress, speed, restarts and completion. Server MD5 values are cached in
 * md5Map and checked against the finished file, with an APK parse as the fallback. The maps and
 * counters persist across the recursive retries of handleResult.
 */
package com.lanlaria.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanlaria.model.DownItem;
import com.lanlaria.model.DownSegment;
import com.lanlaria.model.DownTask;
import com.lanlaria.util.NetUtils;
import com.lanlaria.util.Md5Utils;
import com.lanlaria.util.HttpPoster;
import com.lanlaria.util.SegmentDownloader;
import com.lanlaria.util.SpeedFormatter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

final class DownloadWorker implements Runnable {
  final DownService service;
  /**
   * Request kinds passed to requestConnection, so that a failure is reported to the matching
   * statListener callback.
   */
  private final int TYPE_MAIN = 0;
  private final int TYPE_BACKUP = 1;
  private final int TYPE_REDIRECT = 2;
  private DownTask task = null;
  /**
   * Server MD5 per item id. It is filled by requestMd5, by the background fetch that queueMd5Fetch
   * starts, or with the backup URL when backup data is set, and it is read by verifyMd5.
   */
  private Map<String, String> md5Map = new HashMap<String, String>();
  private Map<String, String> requestedUrls = new HashMap<String, String>();
  /**
   * Looked up by item id only when the final URL fails the suffix check.
   */
  private Map<String, String> backupUrls = new HashMap<String, String>();
  /**
   * Holds the last five or fewer one-second speed samples, keyed by the second modulo 5 as a
   * string. It is read by averageSpeed and cleared after a 20-second stall.
   */
  private Map<String, Integer> threadSpeeds = new HashMap<String, Integer>();
  private int maxWaitSeconds = 15;
  /**
   * Holds at most one entry, under key "url": the source of the fastest segment as chosen by
   * adjustThreads. Restarted segments switch to it, and it is cleared after a stall.
   */
  private Map<String, String> fastUrlMap = new HashMap<String, String>();
  /**
   * Counts failed attempts while the network is up. It is passed to startDownload, where it
   * rotates segment URLs and forces a single segment at 3. Retrying stops at 5.
   */
  private int retryCount = 0;
  /**
   * Counts failed attempts while the network is down. Retrying stops at 10.
   */
  private int errorCount = 0;
  /**
   * Minimum number of bytes a segment must gain per 10-second check. It is also the floor below
   * which the 60% speed rule does not pause a segment.
   */
  private int bufferSize = 2048;
  private int listener = 10;
  int threadCount = 5;
  /**
   * The probe connection of the current attempt. It is closed once the final URL and length are
   * read.
   */
  HttpURLConnection connection = null;
  /**
   * Read and written only through the synchronized paused(Boolean) accessor.
   */
  private boolean paused = false;
  /**
   * Set together with backupUrl by the four-argument constructor, or copied from the item after a
   * redirect request. When both are non-empty, the item counts as having backup data.
   */
  private String mirrorName = null;
  private String backupUrl = null;
  /**
   * Delay before the TimeoutTask runs. It is also the bound under which a failed main request
   * sleeps one extra second.
   */
  private long timeoutMillis = 5000L;

  public DownloadWorker(DownService service,
      DownTask task) {
    this.service = service;
    this.task = task;
  }

  /**
   * Used when backup data is already known. resolveHostStatus then returns 1 and the backup
   * request path is taken.
   */
  public DownloadWorker(DownService service, DownTask task, String mirrorName,
      String backupUrl) {
    this.service = service;
    this.task = task;
    this.mirrorName = mirrorName;
    this.backupUrl = backupUrl;
  }

  /**
   * Performs one download attempt and returns an outcome code: 1 when all segments finished, 6
   * when the local file is already verified, 4 when stopped, 7 when the main request failed or the
   * worker is paused, and 2 on any exception or network loss. The retryCount argument only shapes
   * the segment count and the URL choice.
   */
  private int startDownload(int retryCount) {
      DownItem downItem = this.task.getItem();
      downItem.setSpeed(0);
      this.connection = null;
      requestedUrls.put(downItem.getId(), null);
      DownSegment[] segments = null;
      try {
          if (service.statListener != null) {
              service.statListener.onDownloadBegin(this.task);
          }
          // The switch below picks which request to make and which listener callbacks report it.
          int result = resolveHostStatus(downItem);//根据返回状态解释下载状态
          this.service.log("下载状态类型为： " + result);
          switch (result) {
              case 0://正常下载状态
                  scheduleTimeout(this.task);//下载计时
                  if (service.statListener != null) {
                      service.statListener.onMainRequestStart(this.task);
                  }
                  long currentTimeMillis = System.currentTimeMillis();//开始计时
                  this.connection = requestConnection(downItem, this.TYPE_MAIN);
                  // A paused worker or a null connection ends the attempt with code 7. The
                  // one-second sleep happens only when the failure came within timeoutMillis of
                  // the request start.
                  if (paused(null) || (this.connection == null)) {
                      if (service.statListener != null) {
                          service.statListener.onMainRequestTimeout(this.task);
                      }
                      if (System.currentTimeMillis() - currentTimeMillis <= this.timeoutMillis) {
                          Thread.sleep(1000L);
                      }
                      return 7;
                  }

                  if ((service.statListener != null)
                          && (this.connection != null)) {
                      service.log(downItem.getId() + " " + this.mirrorName + " 请求down成功");
                      service.statListener.onMainRequestSuccess(this.task);
                  }
                  break;
              case 1:
                  // The item URL is replaced by mirrorName before the request, so
                  // requestConnection requests that value.
                  downItem.setUrl(this.mirrorName);
                  if (service.statListener != null) {
                      service.statListener.onBackupRequestStart(this.task);
                  }
                  this.connection = requestConnection(downItem, this.TYPE_BACKUP);
                  if ((service.statListener != null)
                          && (this.connection != null)) {
                      service.log(downItem.getId() + " " + this.mirrorName + " 请求备用地址成功");
                      service.statListener.onBackupRequestSuccess(this.task);
                  }
                  break;
              case 2:
                  if (service.statListener != null) {
                      service.statListener.onRedirectRequestStart(this.task);
                  }
                  this.connection = requestConnection(downItem, this.TYPE_REDIRECT);
                  // After a redirect request, the item's stored backup URL and mirror name become
                  // the worker's, and they are written back to the item below.
                  this.backupUrl = downItem.getBackupUrl();
                  this.mirrorName = downItem.getMirrorName();
                  if ((service.statListener != null)
                          && (this.connection != null)) {
                      service.statListener.onRedirectRequestSuccess(this.task);
                  }
                  break;
          }
          // A stop during the request phase returns before the connection is used.
          if (this.task.isStopped()) {
              return 4;
          }
          // Only the final URL, after any redirects the connection followed, and the content
          // length are kept. The connection is closed at once because the segments are each given
          // a URL instead.
          URL url = this.connection.getURL();

          int length = this.connection.getContentLength();
          this.connection.disconnect();
          downItem.setFileSize(length);
          File dir = new File(downItem.getSaveDir());
          dir.mkdirs();

          String urlString = url.toString();
          String urlPath = url.getPath();
          downItem.setUrl(urlString);
          downItem.setBackupUrl(this.backupUrl);
          downItem.setMirrorName(this.mirrorName);
          this.service.log(downItem.getId() + " " + this.mirrorName + " " + "得到的长地址路径：" + urlPath);
          this.service.log(downItem.getId() + " " + this.mirrorName + " " + "得到的长地址: " + urlString);
          this.service.log(downItem.getId() + " " + this.mirrorName + " " + "得到的数据大小：" + length);
          // The final path must pass the service's suffix check. Error type 1 marks a 404 page and
          // 4 any other mismatch. The throw is caught below, so the attempt returns 2.
          boolean verify = this.service.checkSuffix(urlPath);
          if (!verify) {
              String host = this.backupUrls.get(downItem.getId());
              if ((host != null) && (!host.equals(""))) {
                  this.service.checkSuffix(host);
              }
              if ((urlPath != null) && (urlPath.contains("404.html"))) {
                  downItem.setErrorType(1);
              } else {
                  downItem.setErrorType(4);
              }
              throw new Exception(downItem.getId() + "   " + "错误类型：后缀不匹配\n"
                      + "请求地址：" + downItem.getUrl() + "\n" + "返回的长地址为：" + urlString);
          }

          String host = "http://" + url.getHost();
          if (this.service.defaultHost.equals(host)) {
              if (service.statListener != null) {
                  service.statListener.onDefaultHostReached(this.task);
              }
          }
          File file = new File(dir, downItem.getFileName());
          this.service.log(downItem.getId() + "   " + "存储文件地址：" + file.getAbsolutePath());
          // createNewFile leaves an existing file in place, so file.length() below is the size of
          // any earlier partial or complete download.
          file.createNewFile();
          downItem.setFile(file);
          long fileLength = file.length();
          // A local file of exactly the server length is checked before any download. A matching
          // server MD5 finishes with 6, as does a parseable APK when no server MD5 is available.
          // An MD5 mismatch wipes the stored positions, truncates the file and continues into a
          // full download.
          if ((length == fileLength) && (fileLength > 0L)) {
              this.service.log(downItem.getId() + "   "
                      + "本地已经存在，该文件：" + file.getAbsolutePath()
                      + "\n,正在进行md5验证");
              if (service.downloadListener != null) {
                  service.downloadListener.onVerifying(downItem);
              }
              if (requestMd5(downItem, urlString)) {
                  if (verifyMd5(downItem, file)) {
                      return 6;
                  } else {
                      this.service.downloadDb.delete(downItem.getId());
                      file.delete();
                      file.createNewFile();
                      downItem.setFile(file);
                      this.service.log("本地缓存数据文件已经损坏,清楚缓存，重新开始下载");
                      if (service.statListener != null) {
                          service.statListener.onCacheCorrupted(this.task);
                      }
                  }
              } else {
                  if (downItem.getExtension().equals(".apk")
                          && (verifyApkFile(file))) {
                      this.service.log(downItem.getId() + "   " + "该文件：" + file.getAbsolutePath()
                              + "\n,无法获取服务端，md5值仅做简单 apk验证");
                      return 6;
                  }
              }
          } else if (fileLength > length) {
              this.service.downloadDb.delete(downItem.getId());
              file.delete();
              file.createNewFile();
              downItem.setFile(file);
          } else if (fileLength == 0) {
              this.service.downloadDb.delete(downItem.getId());
          }

          // With backup data, the backup URL string is stored as this item's md5Map entry and no
          // MD5 fetch is queued.
          if ((this.backupUrl != null) && (this.mirrorName != null)
                  && (this.backupUrl.length() > 0) && (this.mirrorName.length() > 0)) {
              this.md5Map.put(downItem.getId(), this.backupUrl);
          } else {
              queueMd5Fetch(downItem, urlString);
          }

          String[] urlSet = buildMirrorUrls(urlString);
          // Saved byte positions for the item, indexed by segment and read as downloadedSizes[i]
          // below.
          long[] downloadedSizes = this.service.downloadDb.getPositions(downItem.getId());
          int threadCount = calcThreadCount(length);
          if (retryCount == 3) {//重试次数为3时只用一个线程
              threadCount = 1;
          }
          int blockSize;
          if (length % threadCount == 0) {//设置每条线程应该下载的数量
              blockSize = length / threadCount;
          } else {
              blockSize = length / threadCount + 1;
          }
          // Segment ranges for length 10 and 3 threads: blockSize is 4, so segment 0 covers 0 to
          // 4, segment 1 covers 5 to 8, and segment 2 starts at 9 and is forced to end at the
          // length, 10. A saved position at or past a segment's start resumes the segment from
          // there.
          segments = new DownSegment[threadCount];
          for (int i = 0; i < threadCount; i++) {
              long segmentStart = i * blockSize + 1;
              long startPosition = i * blockSize + 1;
              if (i == 0) {
                  segmentStart = 0;
                  startPosition = 0;
              }
              if (downloadedSizes[i] >= startPosition) {//如果下载的数据大小大于应该下载的值
                  startPosition = downloadedSizes[i];//开始的位置设置为下载了的位置
              }
              long endPosition = (i + 1) * blockSize;//线程结束位置
              if (endPosition > length) {
                  endPosition = length;
              }
              if (i == threadCount - 1) {
                  endPosition = length;
              }
              service.log(downItem.getId()
                      + "   " + i + " 号，线程"
                      + "下载到的数据大小为 -> " + (startPosition - segmentStart)
                      + "  segmentStart = " + segmentStart + "  startPosition =  "
                      + startPosition + "    endPosition = " + endPosition);
              // With three URLs and retryCount 1, segments 0, 1 and 2 take urlSet[1], urlSet[2]
              // and urlSet[0]. Each retry therefore shifts every segment to the next source.
              String segmentUrl = urlSet[((i + retryCount) % urlSet.length)];
              SegmentDownloader downloader = new SegmentDownloader(service, downItem, i,
                      new URL(segmentUrl), file, startPosition, endPosition, startPosition);//实例化segDown线程类
              segments[i] = new DownSegment(i, 0, downloader);//记录该线程在segments[]中的索引，,错误次数的设置为0次,

              // A segment already at its end is marked finished without starting a thread, which
              // lets the completion check pass on resume.
              if (endPosition > startPosition) {
                  segments[i].setCheckpoint(startPosition);
                  service.executor.execute(segments[i].getDownloader());//执行下载线程
              } else {
                  segments[i].getDownloader().setFinished(true);
              }

              service.log(downItem.getId() + "   " + i + "号线程，数据源"
                      + "  \n-> " + segmentUrl + "\n");
          }
          // The loop is left by the break on completion, by a stop, or by the network check
          // turning false.
          boolean threadComplete = false;
          int secondCount = 0;
          long lastPosition = 0;
          int mod = length % threadCount;
          // If the network is down at this point, the loop is skipped and the attempt returns 2.
          boolean startNetworkAvailable = NetUtils.isNetworkAvailable(service);
          long timeCount = 0;
          while ((!threadComplete) && (!this.task.isStopped()) && (startNetworkAvailable)) {
              this.task.setRunning(true);
              startNetworkAvailable = NetUtils.isNetworkAvailable(service);
              // The total starts from the remainder length % threadCount and adds segment 0's
              // current position. For each later segment, it adds that segment's current position
              // minus the previous segment's end position.
              long currentPosition = mod;
              secondCount++;
              int i;
              for (i = 0; i < segments.length; i++) {
                  if (i == 0) {
                      SegmentDownloader downloader = segments[i].getDownloader();
                      currentPosition = downloader.getCurrentPosition() + currentPosition;
                      segments[i].setCurrentSize(downloader.getCurrentPosition());
                  } else {
                      currentPosition = segments[i].getDownloader().getCurrentPosition()
                              - segments[(i - 1)].getDownloader().getEndPosition()
                              + currentPosition;
                      segments[i].setCurrentSize(segments[i].getDownloader().getCurrentPosition());
                  }

                  // A segment that is paused but not finished is restarted from its saved position
                  // with a new SegmentDownloader, provided the network is up and the task is not
                  // stopped. The pause may have come from the segment itself, from adjustThreads
                  // or from the stall handler.
                  if ((!this.task.isStopped()) && NetUtils.isNetworkAvailable(service)
                          && (segments[i].getDownloader().isPaused())
                          && (!segments[i].getDownloader().isFinished())) {
                      long[] savedPositions = this.service.downloadDb.getPositions(downItem.getId());
                      int index = segments[i].getDownloader().getIndex();//获取pauseThreadIndex

                      // Each restart counts against the segment. The eleventh restart throws,
                      // which cancels every segment and makes the attempt return 2. Pauses for low
                      // speed in adjustThreads subtract one beforehand, so they add nothing to
                      // this count.
                      segments[index].setErrorCount(segments[index].getErrorCount() + 1);//增加该线程的错误重试次数
                      if (segments[index].getErrorCount() > 10) {//错误次数超过10次，放弃本轮下载
                          throw new Exception(downItem.getId()
                                  + "   " + index
                                  + " 号线程，错误次数太多了，算了吧，放弃！！等待下轮下载吧!\n" + "引用的下载地址："
                                  + segments[index].getDownloader().getUrl().toString());
                      }
                      // Recomputes the block bounds used at the first launch, taking the saved
                      // position when it is not before the block start. The end is only capped at
                      // the length here, not forced to it.
                      long segmentStart = index == 0 ? 0 : index * blockSize + 1;
                      long startPosition = savedPositions[index] >= segmentStart ? savedPositions[index] : segmentStart;//设置开始位置
                      long endPosition = (index + 1) * blockSize;//阶段结束位置
                      if (endPosition > length) {
                          endPosition = length;
                      }
                      if (startPosition < endPosition) {
                          this.service.log(downItem.getId() + "   " + index
                                  + "号线程，错误次数： " + segments[index].getErrorCount()
                                  + " 未完成分配的下载任务提前停止，现重新开启，继续下载..\n");
                          String originUrl = segments[index].getDownloader().getUrl().toString();
                          // The next source is the one after the current URL in urlSet, wrapping
                          // to the start. The fastest URL recorded by adjustThreads takes
                          // precedence when it differs from the current one.
                          String nextUrl = urlSet[((indexOfUrl(originUrl, urlSet) + 1) % urlSet.length)];
                          String fastUrl = fastUrlMap.get("url");
                          if ((fastUrl != null) && (fastUrl.length() > 0)
                                  && (!originUrl.equals(fastUrl))) {
                              this.service.log(index + "号线程，使用高速地址...\n");
                              nextUrl = fastUrl;
                          }
                          this.service.log(downItem.getId() + "   "
                                  + index + "号线程，数据源 \n-> " + nextUrl + "\n");

                          SegmentDownloader downloader = new SegmentDownloader(service, downItem,
                                  index, new URL(nextUrl), file, startPosition, endPosition,
                                  startPosition);
                          segments[index].setCheckpoint(startPosition);
                          segments[index].setDownloader(downloader);
                          // The seconds counter restarts, so adjustThreads measures the new
                          // downloader over a fresh window.
                          segments[index].setSeconds(0);
                          service.executor.execute(segments[index].getDownloader());
                          // Spaces out restarts within one pass.
                          Thread.sleep(500L);
                      } else {
                          // Nothing is left in the block, so the segment is marked finished
                          // instead of restarted.
                          segments[i].getDownloader().setFinished(true);
                      }
                  }
              }
              // The download is complete when every downloader reports finished. The item is then
              // marked state 2 in downloadDb and set to completed.
              boolean complete = true;
              for (i = 0; i < segments.length; i++) {
                  if (!segments[i].getDownloader().isFinished()) {
                      complete = false;
                      break;
                  }
              }
              if (complete) {
                  this.service.downloadDb.updateState(2, downItem.getId());
                  downItem.setCompleted(1);
                  break;
              }
              // Speed is the growth of the total since the previous second. The first second
              // compares the total with itself and gives 0. Negative differences are clamped to 0
              // before averaging.
              long lastSecondSize = secondCount == 1 ? currentPosition : lastPosition;
              int bytesPerSecond = (int) (currentPosition - lastSecondSize);
              bytesPerSecond = bytesPerSecond < 0 ? 0 : bytesPerSecond;
              bytesPerSecond = averageSpeed(secondCount, bytesPerSecond, this.threadSpeeds);
              // Runs once per pass, so each segment's seconds counter advances by one per second.
              adjustThreads(segments, this.fastUrlMap);
              this.service.log(downItem.getId() + " "
                              + "下载速度：  "
                              + SpeedFormatter.format(bytesPerSecond)
              );
              // timeCount counts consecutive seconds with an averaged speed of 0. At 20, every
              // segment is cancelled and paused with its timer reset, and the speed history and
              // fastest URL are cleared. The restart branch on the following passes then
              // relaunches the segments from their saved positions.
              if (bytesPerSecond == 0) {
                  timeCount += 1L;
                  if (timeCount >= 20L) {
                      for (i = 0; i < segments.length; i++) {
                          Thread.sleep(100L);
                          if (segments[i] != null) {
                              segments[i].getDownloader().setCancelled(true);
                              segments[i].getDownloader().setPaused(true);
                              segments[i].setSeconds(0);
                          }
                      }
                      timeCount = 0L;
                      this.threadSpeeds.clear();
                      this.fastUrlMap.clear();
                      this.service.log(downItem.getId() + ": "
                              + "等了 20秒了，还是没有数据，暂停之前的下载，重新开启");
                  }
              } else {
                  timeCount = 0L;
              }
              downItem.setDownloadedSize(currentPosition);
              downItem.setSpeed(bytesPerSecond);

              if (service.downloadListener != null) {
                  service.downloadListener.onProgress(downItem, bytesPerSecond, (int) currentPosition, length);
              }
              // One pass per second. The seconds counters and the speed samples depend on this
              // pace.
              Thread.sleep(1000L);
              lastPosition = currentPosition;
          }
          this.service.log(downItem.getId() + ": " + "消耗了：" + secondCount + "秒");
          // On completion, a final progress of length out of length is reported before returning
          // 1.
          if (downItem.getCompleted() == 1) {
              if (service.downloadListener != null) {
                  service.downloadListener.onProgress(downItem, 0, length, length);
              }
              return 1;
          }
          // On a stop or a network loss, every segment is cancelled and paused so its thread ends.
          // A stop returns 4 and a network loss returns 2.
          if (this.task.isStopped()) {
              for (DownSegment s : segments) {
                  SegmentDownloader segmentDownloader = s.getDownloader();
                  segmentDownloader.setCancelled(true);
                  segmentDownloader.setPaused(true);
              }
              return 4;
          }
          if (!startNetworkAvailable) {
              for (DownSegment s : segments) {
                  SegmentDownloader segmentDownloader = s.getDownloader();
                  segmentDownloader.setCancelled(true);
                  segmentDownloader.setPaused(true);
              }
              return 2;
          }

          for (DownSegment s : segments) {
              SegmentDownloader segmentDownloader = s.getDownloader();
              segmentDownloader.setCancelled(true);
              segmentDownloader.setPaused(true);
          }

          return 4;
      } catch (Exception e) {
          // Every exception from this attempt ends here, including the error-count and suffix
          // throws. Segments already created are cancelled and paused, and the method returns 2 so
          // handleResult retries.
          this.service.logException(e);
          if (segments != null) {
              for (DownSegment s : segments) {
                  if (s != null) {
                      s.getDownloader().setCancelled(true);
                      s.getDownloader().setPaused(true);
                  }
              }
          }
      }
      return 2;
  }

  /**
   * Stores this second's sample under key second % 5, so the map keeps at most five samples. It
   * then averages the keys from size % 5 counting down. Samples of 100, 200 and 300 at seconds 1
   * to 3 read keys 3, 2 and 1 and give 200. A missing key counts as 0 and is logged. Any exception
   * is logged and 0 returned.
   */
  private synchronized int averageSpeed(int second, int itemThreadSpeed, Map<String, Integer> threadSpeedList) {
    int avgSpeed = 0;
    long i = 0;
    try {
      threadSpeedList.put(String.valueOf(second % 5), itemThreadSpeed);
      int size = threadSpeedList.size();
      int n = 0;
      int total = 0;
      while ((size > 0) && (n < 10)) {
        i = size % 5;
        Integer speed = threadSpeedList.get(String.valueOf(i));
        int sp = 0;
        if (speed != null) {
          sp = speed;
        } else {
          this.service.log("************  ahahaahahahahahahah  ****i=" + size + "**"
              + " times = " + second + "**********" + i);
        }
        total += sp;
        n++;
        size--;
      }

      avgSpeed = total / (n == 0 ? 1 : n);
    } catch (Exception e) {
      this.service.log("出错的key = " + i);
      this.service.logException(e);
    }
    return avgSpeed;
  }

  // 1：已有备用地址，2：地址属于镜像主机，0：普通地址
  private int resolveHostStatus(DownItem downItem) throws MalformedURLException {
    int state = 0;
    if ((this.backupUrl != null) && (this.mirrorName != null) && (this.backupUrl.length() > 0)
        && (this.mirrorName.length() > 0)) {
      state = 1;
    } else {
      String originDownloadUrl = downItem.getUrl();
      String host = "http://" + new URL(originDownloadUrl).getHost();
      for (final String hostAddress : this.service.hostAddresses) {

        this.service.log("host = " + host + "  address = " + hostAddress);
        if (hostAddress.equals(host)) {
          state = 1;
          break;
        }
      }
      if (state != 0) {
        state = 2;
      }
    }
    return state;
  }

  /**
   * Returns the last index whose entry equals originUrl, or 0 when none matches. An unknown URL
   * therefore continues from urlSet[1] in the restart code.
   */
  private int indexOfUrl(String originUrl, String[] urlSet) {
    int index = 0;
    for (int i = 0; i < urlSet.length; i++) {
      if (originUrl.equals(urlSet[i])) {
        index = i;
      }
    }
    return index;
  }

  /**
   * Returns the connection only when the status is 200, the content length is positive and the
   * final path passes checkSuffix. Otherwise it disconnects, sets error type 1 on a 404, reports
   * the failure for the given request type and returns null.
   */
  private HttpURLConnection requestConnection(DownItem downItem, int requestType) {
    HttpURLConnection conn = null;
    try {
      String url = downItem.getUrl();
      this.service.log(downItem.getId() + "    " + this.mirrorName + "  请求下载地址：" + url);
      conn = NetUtils.openConnection(url);
      this.service.log("666666666666666666666");
      int responseCode = conn.getResponseCode();
      this.service.log(downItem.getId() + "   " + this.mirrorName + "   "
          + "服务器放回状态码：" + responseCode);
      if ((responseCode != 200) || (conn.getContentLength() <= 0)
          || (!this.service.checkSuffix(conn.getURL().getPath()))) {
        if (responseCode == 404) {
          downItem.setErrorType(1);
        }
        throw new Exception(downItem.getId()
            + ": " + "请求地址："
            + downItem.getUrl() + "\n" + "返回状态码：" + responseCode + "数据长度："
            + conn.getContentLength());
      }
    } catch (Exception e) {
      if (conn != null) {
        conn.disconnect();
      }
      conn = null;
      this.service.logException(e);
      if (service.statListener != null) {
        switch (requestType) {
          case TYPE_MAIN:
            service.statListener.onMainRequestFailed();
            break;
          case TYPE_BACKUP:
            service.statListener.onBackupRequestFailed();
            break;
          case TYPE_REDIRECT:
            service.statListener.onRedirectRequestFailed();
            break;
        }
      }
    }

    return conn;
  }

  /**
   * Runs one attempt and acts on its code. Any code other than 1, 6, 4 or 7 recurses into this
   * method. With the network up, retryCount rises and the fifth failure gives up, so there are at
   * most five attempts. With the network down, each failure waits three seconds and the tenth
   * gives up. The two counters are independent and are never reset.
   */
  private void handleResult() {
    this.service.log(this.task.getIndex() + " 号下载空间，下载开始下载，重复次数为：" + this.retryCount);
    int downType = startDownload(this.retryCount);
    DownItem downItem = this.task.getItem();
    switch (downType) {
      case 1:
        this.service.log(this.task.getIndex() + " 号下载空间，下载元素：" + downItem.getId()
            + " 完成,正在进行md5验证...");
        if (service.downloadListener != null) {
          service.downloadListener.onVerifying(downItem);
        }
        if (service.statListener != null) {
          service.statListener.onDownloadFinished(this.task);
        }
        // On an MD5 match, the stored positions are cleared and the task slot freed. On a
        // mismatch, the same happens, but the task is also marked failed with error type 2.
        if (verifyMd5(downItem, downItem.getFile())) {
          this.service.log(this.task.getIndex()
              + " 号下载空间，下载元素：" + downItem.getId() + " 完成，验证成功");
          this.service.downloadDb.delete(downItem.getId());
          this.task.setRunning(false);
          if (service.downloadListener != null) {
            service.downloadListener.onComplete(downItem);
          }
          if (service.statListener != null) {
            service.statListener.onVerifySuccess(this.task);
          }
          this.task.setItem(null);
          this.task.setStatus(0);
        } else {

          this.service.downloadDb.delete(downItem.getId());
          this.service.log(this.task.getIndex()
              + " 号下载空间，下载元素：" + downItem.getId() + " 完成，md5验证失败");
          this.task.setItem(null);
          this.task.setStatus(0);
          this.task.setRunning(false);
          this.task.setFailed(true);
          if (service.downloadListener != null) {
            downItem.setErrorType(2);
            service.downloadListener.onError(downItem, downItem.getErrorType());
          }
        }
        break;
      // The local file was verified inside startDownload, so the task completes without another
      // MD5 check.
      case 6:
        this.service.downloadDb.delete(downItem.getId());
        this.service.log(this.task.getIndex()
            + " 号下载空间，下载元素：" + downItem.getId() + " 完成，验证成功");
        this.task.setRunning(false);

        if (service.downloadListener != null) {
          service.downloadListener.onComplete(downItem);
        }
        if (service.statListener != null) {
          service.statListener.onDownloadFinished(this.task);
          service.statListener.onVerifySuccess(this.task);
        }
        this.task.setItem(null);
        this.task.setStatus(0);
        break;
      // On a stop, listeners get state 7 and the task slot is freed.
      case 4:
        this.task.setRunning(false);
        if (service.downloadListener != null) {
          service.downloadListener.onStateChanged(this.task, 7);
        }
        if (service.statListener != null) {
          service.statListener.onDownloadStopped(this.task);
        }
        this.task.setItem(null);
        this.task.setStatus(0);
        break;
      // A failed main request only logs. The task's item, status and running flag are left as they
      // are.
      case 7:
        this.service.log(this.task.getIndex() + " 号下载空间，下载元素："
            + (downItem != null ? downItem.getId() : null) + " 下载请求down超时");
        break;
      default:
        if (NetUtils.isNetworkAvailable(this.service)) {
          this.retryCount += 1;
          // The item is still set on this path, so getItem() is read before any reset.
          String info = "下载错误类为：" + this.task.getItem().getErrorType() + " 重复下载次数为: "
              + this.retryCount + "  资源id： " + this.task.getItem().getId();
          this.service.log(info);
          if (this.retryCount < 5) {
            handleResult();
          } else {
            this.task.setItem(null);
            this.task.setStatus(0);
            this.task.setRunning(false);
            this.task.setFailed(true);
            if (service.downloadListener != null) {
              service.downloadListener.onError(downItem, downItem.getErrorType());
            }
            this.service.log(info);
          }
        } else {
          this.errorCount += 1;
          try {
            Thread.sleep(3000L);
          } catch (InterruptedException ignored) {
          }
          if (this.errorCount < 10) {
            handleResult();
          } else {
            this.task.setItem(null);
            this.task.setStatus(0);
            this.task.setRunning(false);
            this.task.setFailed(true);
            if (service.downloadListener != null) {
              service.downloadListener.onError(downItem, downItem.getErrorType());
            }
          }
        }
        break;
    }
  }

  /**
   * Starts an Md5FetchTask on the executor only when no non-empty MD5 is cached. The fetch runs
   * alongside the download, ahead of verifyMd5.
   */
  private void queueMd5Fetch(DownItem downItem, String url) {
    String md5 = this.md5Map.get(downItem.getId());
    this.service.log(downItem.getId() + ":  " + "获取服务端md5");
    if ((md5 == null) || (md5.equals(""))) {
      Md5FetchTask md5FetchTask = new Md5FetchTask(this, downItem, url);
      this.service.executor.execute(md5FetchTask);
    }else{
        this.service.log("md5 已经有了,别在找小明了");
    }
  }

  /**
   * Each call creates its own Timer, hands it to the TimeoutTask with this worker and the task,
   * and schedules the task once after timeoutMillis.
   */
  private void scheduleTimeout(DownTask downTask) {
    Timer timeout = new Timer();
    TimeoutTask timeoutTask = new TimeoutTask(this, downTask, timeout);
    timeout.schedule(timeoutTask, this.timeoutMillis);
  }

  /**
   * Called once per second. Each unfinished segment's seconds counter advances, and the value read
   * before the increment triggers a check every 10 seconds. A segment that gained fewer than
   * bufferSize bytes since its checkpoint is paused and cancelled. Otherwise the fastest segment
   * only moves its checkpoint, and the others are compared with 60% of the top speed.
   */
  private void adjustThreads(DownSegment[] segments, Map<String, String> fastUrlMap) {
    int i = 0;
    while (i < segments.length) {
      int seconds = segments[i].getSeconds();
      if (!segments[i].getDownloader().isFinished()) {
        segments[i].setSeconds(segments[i].getSeconds() + 1);
      }
      if ((seconds != 0) && (seconds % 10 == 0)) {
        long currentSize = segments[i].getCurrentSize();
        long sizeDiff = currentSize - segments[i].getCheckpoint();
        service.log(i + " 号，下载时间已到 检测的时间"
            + "  tempDownSize = " + sizeDiff);
        long singleMaxSpeed;
        String thisUrl;
        int segmentAvgSpeed;
        int fastByTimesPercentage;
        if (sizeDiff < this.bufferSize) {
          service.log(i + " 号，下载速度不及格,未达到最小数据要求，暂停 → 来自每10秒的速度检测");
          segments[i].getDownloader().setPaused(true);
          segments[i].getDownloader().setCancelled(true);
          segments[i].setSeconds(0);
          long[] seg = calcSpeeds(segments);
          int maxSpeedIndex = (int) seg[1];
          singleMaxSpeed = seg[0];
          thisUrl = segments[maxSpeedIndex].getDownloader().getUrl().toString();
          this.service.log(maxSpeedIndex + " 号下载最快，下载数据为：" + seg[0]
              + "  数据源：" + thisUrl);
          // The fastest source is recorded even when this segment is paused, so the restart loop
          // sends the segment there.
          fastUrlMap.put("url", thisUrl);
        } else {
          long[] seg = calcSpeeds(segments);
          int maxSpeedIndex = (int) seg[1];
          singleMaxSpeed = seg[0];
          thisUrl = segments[maxSpeedIndex].getDownloader().getUrl().toString();
          this.service.log(maxSpeedIndex + " 号下载最快，下载数据为：" + seg[0]
              + "  数据源：" + thisUrl);
          fastUrlMap.put("url", thisUrl);
          if (i == maxSpeedIndex) {
            segments[i].setCheckpoint(currentSize);
          } else {
            String originUrl = segments[i].getDownloader().getUrl().toString();
            // Example: a top speed of 10000 bytes/s gives a threshold of 6000. A segment on
            // another URL that gained 40000 bytes over 10 seconds averages 4000, so it is paused
            // and later restarted on the fast URL.
            segmentAvgSpeed = (int) (sizeDiff / seconds);

             fastByTimesPercentage = (int) (0.6 * singleMaxSpeed);
              this.service.log("size * 0.6 = " + fastByTimesPercentage + "     " + segmentAvgSpeed);
            if ((fastByTimesPercentage > segmentAvgSpeed)
                && (fastByTimesPercentage > this.bufferSize)
                && (!thisUrl.equals(originUrl))) {
              service.log(i + " 号，下载速度不及格,平均速度小于最快线程的60%，暂停 → 来自每10秒的速度检测");
              segments[i].getDownloader().setPaused(true);
              segments[i].getDownloader().setCancelled(true);
              // This decrement offsets the increment the restart loop applies, so speed-based
              // pauses do not count toward the eleven-restart limit.
              segments[i].setErrorCount(segments[i].getErrorCount() - 1);
              segments[i].setSeconds(0);
            } else if (thisUrl.equals(originUrl)) {
              service.log(i + " 号，下载速度不及格,平均速度小于最快线程的60%，但是已经使用了最快的地址，无需暂停 → 来自每10秒的速度检测");
              segments[i].setCheckpoint(currentSize);
            } else if (this.bufferSize > fastByTimesPercentage) {
              this.service.log(i + " 号，下载速度不及格,平均速度小于最快线程的60%，但是大家下载其实都很慢，算了吧，继续下载");
              segments[i].setCheckpoint(currentSize);
            } else {
              segments[i].setCheckpoint(currentSize);
            }
          }
        }
      }
      i++;
    }
  }

  /**
   * The file MD5 is lowercased and compared with the server value as stored, and both values are
   * written to the item. With no server MD5, an .apk that the package manager can parse still
   * passes. A server MD5 that is present but different always fails.
   */
  private boolean verifyMd5(DownItem downItem, File file) {
    boolean result = false;
    String serverMd5 = this.md5Map.get(downItem.getId());
    String fileMd5 = Md5Utils.getFileMd5(file.getAbsolutePath());
    downItem.setFileMd5(fileMd5);
    downItem.setServerMd5(serverMd5);
    this.service.log(downItem.getId() + ": "
        + "serverMd5 = " + serverMd5 + "\n" + "fileMd5 = " + fileMd5 + "");
    if ((serverMd5 != null) && (fileMd5 != null) && (fileMd5.toLowerCase().equals(serverMd5))) {
      result = true;
    } else {
      this.service.log("该文件：" + file.getAbsolutePath() + "\n,"
          + "无法获取服务端，md5值仅做简单 apk验证");
      if ((serverMd5 == null) && (downItem.getExtension().equals(".apk"))
          && (verifyApkFile(file))) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Treats the file as a valid APK when PackageManager.getPackageArchiveInfo returns package info
   * for it. Any exception gives false.
   */
  private boolean verifyApkFile(File file) {
    boolean result = false;
    try {
      PackageManager packageManager = service.getPackageManager();
      PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
              PackageManager.GET_ACTIVITIES);
      if (packageArchiveInfo != null) {
        result = true;
      }
    } catch (Exception e) {
      this.service.logException(e);
    }

    return result;
  }

  /**
   * A non-null argument sets the flag, and null only reads it. Either way the current value is
   * returned.
   */
  private synchronized boolean paused(Boolean paused) {
    if (paused != null) {
      this.paused = paused;
    }
    return this.paused;
  }

  /**
   * Returns {highest speed, its index}. Ties keep the first index, and all-zero input gives {0,
   * 0}, so segment 0 then counts as fastest.
   */
  private long[] findMaxSpeed(long[] speeds) {
    long[] maxSpeed = new long[2];
    for (int i = 0; i < speeds.length; i++) {
      if (maxSpeed[0] < speeds[i]) {
        maxSpeed[0] = speeds[i];
        maxSpeed[1] = i;
      }
    }
    return maxSpeed;
  }

  /**
   * Each segment's speed is the bytes gained since the downloader's start position, divided by the
   * segment's seconds counter. A segment whose counter is 0 counts as speed 0.
   */
  private long[] calcSpeeds(DownSegment[] segments) {
    long[] speeds = new long[segments.length];
    for (int i = 0; i < segments.length; i++) {
      int recordTime = segments[i].getSeconds();
      long downloadSize = segments[i].getDownloader().getCurrentPosition()
          - segments[i].getDownloader().getStartPosition();
      if (recordTime != 0) {
        speeds[i] = (downloadSize / recordTime);
      }
    }
    return findMaxSpeed(speeds);
  }

  /**
   * The two URL kinds recognised below get a single-entry list. Any other URL gets one entry per
   * service host address: the trimmed host followed by the original path. The entry equal to the
   * original is swapped to index 0, so segment 0 keeps the original source on the first attempt.
   * With no match, the host order is kept.
   */
  private String[] buildMirrorUrls(String originUrl) {
    String[] urlSet;
    if (isGoldEggUrl(originUrl)) {
      urlSet = new String[]{originUrl};
    } else if (isBackupUrl(originUrl)) {
      urlSet = new String[]{originUrl};
    } else {
      String[] hostAddresses = this.service.hostAddresses;
      urlSet = new String[hostAddresses.length];
        // Searching from index 10 skips the scheme's "//" and the first three host characters, so
        // the path begins at the first slash after them.
        String path = originUrl.substring(originUrl.indexOf("/", 10));
      int maxSpeedIndex = 0;
      for (int i = 0; i < urlSet.length; i++) {
        urlSet[i] = (hostAddresses[i].trim() + path);
        if (urlSet[i].equals(originUrl)) {
          maxSpeedIndex = i;
        }
      }
      if (maxSpeedIndex != 0) {
        String tempUrl = urlSet[maxSpeedIndex];
        urlSet[maxSpeedIndex] = urlSet[0];
        urlSet[0] = tempUrl;
      }
    }
    return urlSet;
  }

  /**
   * Sizes are in whole MiB. A 512 KiB file gives 0 and 1 thread, a 10.9 MiB file gives 10 and 3
   * threads, and an 11 MiB file gives 5 threads.
   */
  private int calcThreadCount(int len) {
    int threadCount = 1;
    int size = len / 1024 / 1024;
    if ((1 <= size) && (10 >= size)) {
      threadCount = 3;
    } else if (size > 10) {
      threadCount = 5;
    }
    return threadCount;
  }

    /**
     * Posts the item id, app id and download URL to the checksum service and parses the JSON
     * reply. Status 1 stores data.md5 for the item and returns true. Any other status stores null
     * and returns false. Only an exception, from the network or the JSON, leads to another try, up
     * to five, after which the method returns false.
     */
    final boolean requestMd5(DownItem downItem, String downloadUrl) {
        boolean result = true;
    for (int i = 0; i < 5; i++) {
      try {
        String id = downItem.getId();
        String appid = downItem.getAppId();
        String[] paramKeys = {"id", "appid", "url"};
        String[] paramValues = {id, appid, downloadUrl};

        String check = "http://checksum.example/query";

        HttpPoster poster = HttpPoster.getInstance();
        String returnMessage = poster.post(check, paramKeys, paramValues);
        service.log(downItem.getId() + ": " + "appid → " + downItem.getAppId()
                + "   " + "获取服务端md5,结果：" + returnMessage);

        JSONObject root = new JSONObject(returnMessage);
        int status = root.getInt("status");
        if (status == 1) {
          JSONObject data = root.getJSONObject("data");
          String md5 = data.getString("md5");
          this.md5Map.put(downItem.getId(), md5);
          result = true;
        } else {
          this.md5Map.put(downItem.getId(), null);
          result = false;
        }
        return result;
      } catch (Exception e) {
        this.service.logException(e);
      }
    }

    return false;
  }


  private boolean isGoldEggUrl(String originUrl) {
    boolean result = false;
    if (originUrl.indexOf("apkegg") == 7) {
      result = true;
      this.service.log("下载地址类型为 （金蛋）： " + originUrl);
    } else {
      this.service.log("下载地址类型为 （正常资源）： " + originUrl);
    }
    return result;
  }

  /**
   * True only when the parsed host equals one fixed host name. An unparsable URL is logged and
   * gives false.
   */
  private boolean isBackupUrl(String originUrl) {
    boolean result = false;
    try {
      URL url = new URL(originUrl);
      String host = url.getHost();
      System.out.println(host);
      if ("fallback.example".equals(host)) {
        this.service.log("属于sdk备用地址");
        result = true;
      }
    } catch (Exception e) {
      this.service.logException(e);
    }
    return result;
  }


  /**
   * Reports a new task when downloadDb has no record of its item, and a resumed task when the item
   * status is non-zero. A task that is already stopped is reset and reported with state 7.
   * Otherwise handleResult runs and the running flag is cleared afterwards. Exceptions are logged
   * and not rethrown.
   */
  @Override
  public void run() {
    try {
      DownItem downItem = this.task.getItem();
      if ((service.statListener != null) && (downItem != null)
          && (!this.service.downloadDb.contains(downItem.getId()))) {
        service.statListener.onTaskAdded(this.task);
      }
      if ((downItem.getStatus() != 0) && (service.downloadListener != null)) {
        service.downloadListener.onTaskResumed(this.task);
      }

      if (this.task.isStopped()) {
        if (service.downloadListener != null) {
          service.downloadListener.onStateChanged(this.task, 7);
        }
        this.task.setRunning(false);
        this.task.setItem(null);
        this.task.setStatus(0);
      } else {
        handleResult();
        this.task.setRunning(false);
      }
    } catch (Exception e) {
      this.service.logException(e);
    }
  }

}
