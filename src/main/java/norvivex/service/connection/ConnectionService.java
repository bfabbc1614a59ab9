package norvivex.service.connection;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ticker.Ticker;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.connection.DisconnectRequest;
import norvivex.service.LifecycleService;
import norvivex.service.connection.ping.PingListener;

public class ConnectionService implements LifecycleService, ConnectionListener {

  public static final String TOKEN_FLAG_REQUESTED = "TOKEN_REQUESTED";
  public static final String TOKEN_FLAG_ERROR = "TOKEN_ERROR";

  private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class.getName());

  /**
   * Default ping period, in milliseconds.
   */
  public static final int PING_DEFAULT_PERIOD = 3000;

  /**
   * Base delay between successive auto-reconnects triggered by a missing ping.
   * <p>
   * Each consecutive ping-loss reconnect doubles the previous delay before another one is allowed.
   */
  private static final long PING_LOSS_RECONNECT_BASE_DELAY_MS = 5_000;

  /**
   * Upper bound for the ping-loss reconnect backoff, in milliseconds.
   */
  private static final long PING_LOSS_RECONNECT_MAX_DELAY_MS = 60_000;

  /**
   * Proving that the connection is alive requires SSE data received within this window.
   */
  static final long SSE_ACTIVITY_FRESH_MS = 30_000;

  /**
   * Proving that the connection is alive requires a successful REST ping within this window.
   */
  static final long REST_PING_FRESH_MS = 90_000;

  /**
   * A connect flow counts as in progress for at most this long after it started. See {@link #beginReconnect()}.
   */
  static final long RECONNECT_IN_PROGRESS_TIMEOUT_MS = 60_000;

  /**
   * Fixed cadence of the event-delivery statistics report.
   */
  static final long EVENT_STATISTICS_PERIOD_MS = 60_000;

  /**
   * Controller that schedules connect retries after a failed connect or a disconnect.
   * <p>
   * See {@link ReconnectController} for the timer algorithm details.
   */
  private final ReconnectController reconnectController = new ReconnectController(this);

  /**
   * Listener that reports ping events to this service.
   */
  private final PingListener pingListener = new PingListener(this);

  /**
   * Set of outer connection service listener.
   */
  private final Set<ConnectionServiceListener> listeners = new CopyOnWriteArraySet<>();

  /**
   * Protocol to use in the connection (http or https).
   */
  private String protocol;
  /**
   * Host to connect to.
   */
  private String host;
  /**
   * Port to use.
   */
  private int port;
  /**
   * Id which identify server in the server list on the client side.
   */
  private int serverId;
  /**
   * User password.
   */
  private String password;
  /**
   * The user authorization token.
   */
  private volatile String token = null;
  /**
   * Ping period requested from the server.
   */
  private volatile int pingPeriod = PING_DEFAULT_PERIOD;
  /**
   * Currently active server connection.
   */
  private Connection connection;
  /**
   * Thread that monitors ping loss and triggers reconnect retries.
   */
  private Future<?> pingControlThread;

  /**
   * Timestamp of the last received ping, in milliseconds.
   */
  private long lastReceivedPing = System.currentTimeMillis();

  /**
   * Number of consecutive reconnects that were triggered by a missing ping.
   * <p>
   * Drives the exponential backoff.
   */
  private int pingLossReconnectAttempts = 0;

  /**
   * Earliest instant, in milliseconds, at which the next ping-loss reconnect may be initiated.
   */
  private long nextPingLossReconnectAllowedAt = 0;

  /**
   * Timestamp of the last event received on the live connection, in milliseconds. `0` means none has arrived since the
   * connection was opened.
   */
  private volatile long lastDataReceived = 0;

  /**
   * Timestamp of the last successful REST ping, in milliseconds. `0` means none has succeeded since the connection was
   * opened. Read by the ping-loss liveness gate in {@link #isConnectionProvablyAlive(long)}.
   */
  private volatile long lastRestPingSuccess = 0;

  /**
   * Set to {@code now} when a connect flow is initiated, and to {@code 0} when the guard is released.
   */
  private volatile long reconnectStartedAt = 0;

  /** {@code true} once the event stream has finished connecting, {@code false} ever since it closed or failed. */
  private volatile boolean streamConnected = false;

  /**
   * Counter of server event deliveries, reported periodically.
   */
  private final ServerEventStatistics eventStatistics = new ServerEventStatistics(System.currentTimeMillis());

  /**
   * Thread that periodically reports {@link #eventStatistics} to the log.
   */
  private Future<?> eventStatisticsThread;

  /**
   * Refresh token, which is used for prolongation of a basic
   * <p>
   * {@link #token}.
   */
  private volatile String refreshToken = null;

  /**
   * Timer that refreshes the token before it expires.
   */
  private volatile Timer refreshTokenTimer = null;

  public Integer getPingPeriod() {
    return pingPeriod;
  }

  public void onForbiddenErrorReceived() {
    this.disconnect();
  }


  @Override
  public void init() {

  }

  @Override
  public void start() {
    // Restarting the clock keeps a gap from before start from counting as a missing ping.
    lastReceivedPing = System.currentTimeMillis();
    resetPingLossReconnectBackoff();
    addListener(reconnectController);
    addListener(pingListener);
    reconnectController.start();
    connect();

    Ticker.stop(pingControlThread);
    // First check 5 s after start, then every 5 s.
    pingControlThread =
        Ticker.startDaemon(this::checkForPingReceive, 5000, 5000);

    Ticker.stop(eventStatisticsThread);
    eventStatisticsThread =
        Ticker.startDaemon(this::reportEventStatistics, EVENT_STATISTICS_PERIOD_MS, EVENT_STATISTICS_PERIOD_MS);
  }

  /**
   * Logs the event statistics collected since the previous report, if there is any.
   */
  void reportEventStatistics() {
    // The report is null when nothing was recorded since the last drain, and nothing is logged
    // then.
    String report = eventStatistics.drainToReport(System.currentTimeMillis());
    if (report != null) {
      logger.warn(report);
    }
  }

  @Override
  public void stop() {
    if (refreshTokenTimer != null) {
      refreshTokenTimer.cancel();
      refreshTokenTimer = null;
    }

    Ticker.stop(pingControlThread);
    pingControlThread = null;

    Ticker.stop(eventStatisticsThread);
    eventStatisticsThread = null;

    // Listeners are removed before disconnect, so the close notification it raises does not
    // schedule a reconnect.
    removeListener(reconnectController);
    removeListener(pingListener);
    reconnectController.stop();
    token = null;
    disconnect();
  }

  @Override
  public void reset() {
    connection = null;
    streamConnected = false;
    token = null;
    pingPeriod = PING_DEFAULT_PERIOD;
    // The clear runs later on the JavaFX thread, and listeners keep receiving events until then.
    Platform.runLater(listeners::clear);
  }

  /**
   * Check for ping was not received too much time, and do reconnect if needed.
   */
  public void checkForPingReceive() {
    // Ping loss is only checked while the service-level connection reports itself alive.
    if (!Globals.SERVICE.getConnection().isConnectionAlive()) {
      return;
    }

    final long now = System.currentTimeMillis();

    if (isPingLossReconnectDue(now)) {
      if (isConnectionProvablyAlive(now)) {
        logger.warn(String.format(
            "Ping is late (%s ms) but the connection is alive (last event %s ms ago, last REST ping %s ms ago) - not reconnecting",
            now - lastReceivedPing, now - lastDataReceived, now - lastRestPingSuccess));
        // Recorded even though no reconnect happens, so this warning is throttled by the same
        // backoff instead of repeating on every 5 s check.
        recordPingLossReconnectAttempt(now);
      } else {
        logger.warn(String.format("Ping was not received too much time (%s ms). do reconnect! (attempt %d)",
            now - lastReceivedPing, pingLossReconnectAttempts + 1));
        recordPingLossReconnectAttempt(now);
        Globals.SERVICE.reConnectIfServerChanged();
        // Moves the last ping 10 000 ms into the future. With the default period, the next
        // ping-loss reconnect then needs another 29 000 ms without a ping, and the backoff must
        // also have run out.
        lastReceivedPing = now + 10_000;
      }
    }
  }

  /**
   * Whether the ping is missing and the backoff allows another ping-loss reconnect.
   */
  boolean isPingLossReconnectDue(long now) {
    // A ping counts as missing once more than 10 000 ms plus three ping periods have passed since
    // the last one. With the default 3 000 ms period, that is after 19 000 ms.
    boolean pingMissing = lastReceivedPing + 10_000 < now - pingPeriod * 3;
    return pingMissing && now >= nextPingLossReconnectAllowedAt;
  }

  /**
   * Whether there is independent evidence that the connection itself is alive: the stream is serving events
   * <i>and</i> the REST ping is answering.
   */
  boolean isConnectionProvablyAlive(long now) {
    // Zero means no evidence since the connection opened. Both signals must be set and fresh: an
    // event within 30 s and a REST ping within 90 s.
    boolean eventsFlow = lastDataReceived != 0 && (now - lastDataReceived) < SSE_ACTIVITY_FRESH_MS;
    boolean pingAnswers = lastRestPingSuccess != 0 && (now - lastRestPingSuccess) < REST_PING_FRESH_MS;

    return eventsFlow && pingAnswers;
  }

  /**
   * Records that a REST ping reached the server and succeeded.
   */
  public void restPingSucceeded() {
    this.lastRestPingSuccess = System.currentTimeMillis();
  }

  /**
   * Clears the REST ping timestamp, so a reconnect never proceeds on stale proof of life.
   */
  public void restPingFailed() {
    // One failure withdraws the REST half of the proof until the next success.
    this.lastRestPingSuccess = 0;
  }

  /**
   * Reserves the right to start a connect flow.
   * <p>
   * Returns {@code true} and records the moment, or {@code false} when a previous flow is still within
   * {@link #RECONNECT_IN_PROGRESS_TIMEOUT_MS}.
   */
  public synchronized boolean beginReconnect() {
    // Synchronized so the check and the set are one step. The timeout means a flow that never
    // calls endReconnect blocks new flows for at most 60 000 ms.
    final long now = System.currentTimeMillis();
    if (isReconnectInProgress(now)) {
      return false;
    }
    reconnectStartedAt = now;
    return true;
  }

  /**
   * Clears the guard. Call whenever a flow ends, however it ends.
   */
  public synchronized void endReconnect() {
    reconnectStartedAt = 0;
  }

  /**
   * Whether a connect flow has started and not yet ended or timed out.
   */
  public boolean isReconnectInProgress() {
    return isReconnectInProgress(System.currentTimeMillis());
  }

  boolean isReconnectInProgress(long now) {
    // Read once so the zero test and the age use the same value.
    long startedAt = reconnectStartedAt;
    return startedAt != 0 && now - startedAt < RECONNECT_IN_PROGRESS_TIMEOUT_MS;
  }

  /**
   * Schedules the backoff interval before another reconnect triggered by a missing ping is allowed.
   *
   * @param now current time, in milliseconds
   */
  void recordPingLossReconnectAttempt(long now) {
    pingLossReconnectAttempts++;
    // The shift is bounded so the delay cannot overflow.
    long delay = PING_LOSS_RECONNECT_BASE_DELAY_MS << Math.min(pingLossReconnectAttempts - 1, 5);
    delay = Math.min(delay, PING_LOSS_RECONNECT_MAX_DELAY_MS);
    nextPingLossReconnectAllowedAt = now + delay;
  }

  /**
   * Drops the accumulated backoff. Called when the connection is considered established again.
   */
  void resetPingLossReconnectBackoff() {
    pingLossReconnectAttempts = 0;
    nextPingLossReconnectAllowedAt = 0;
  }

  /**
   * Reports that a ping reached this connection.
   */
  public void ssePingReceived() {
    lastReceivedPing = System.currentTimeMillis();
    resetPingLossReconnectBackoff();
  }

  @Override
  public void onFailedToConnect(Connection connection) {
    endReconnect();
    listeners.forEach(ConnectionServiceListener::onFailedToConnect);
  }

  @Override
  public void onConnected(Connection connection) {
    endReconnect();
    streamConnected = true;
    resetPingLossReconnectBackoff();
    listeners.forEach(ConnectionServiceListener::onConnected);
  }

  @Override
  public void onConnectionClosedByFailure(Connection connection) {
    // A close does not release the connect guard; only a connect result or a failed flow does.
    streamConnected = false;
    listeners.forEach(ConnectionServiceListener::onDisconnected);
  }

  @Override
  public void onConnectionClosed(Connection connection) {
    streamConnected = false;
    listeners.forEach(ConnectionServiceListener::onDisconnected);
  }

  @Override
  public void onDataReceived(String eventName, String eventData) {
    long receivedAt = System.currentTimeMillis();
    lastDataReceived = receivedAt;
    eventStatistics.record(eventName, eventData, receivedAt);

    if (isEventLoggingEnabled()) {
      logger.warn("onDataReceived: {} {}", eventName, eventData);
    }

    for (ConnectionServiceListener listener : listeners) {
      try {
        listener.onDataReceived(eventName, eventData);
      } catch (Throwable failure) {
        // A failing listener must not keep the event from the others.
        logger.error("Listener {} failed on server event '{}'. The event is lost for that listener; delivery continues for the others.",
            listener.getClass().getName(), eventName, failure);
      }
    }
  }

  /**
   * Whether each received event should be written to the log. Only in debug mode.
   */
  boolean isEventLoggingEnabled() {
    return Globals.isDebugMode();
  }

  @Override
  public void onConnectionIdleTimeout(Connection connection) {
    // A connected idle stream is closed, which notifies listeners and lets the retry controller
    // reconnect. Otherwise a new stream is opened only when a connection was passed in.
    if (isConnected()) {
      disconnect();
    } else {
      // Tests the parameter, which shadows the field.
      if (connection != null) {
        openConnection();
      }
    }
  }

  /**
   * Adds Server connection listener.
   */
  public void addListener(ConnectionServiceListener listener) {
    listeners.add(listener);
  }

  /**
   * Removes installed connection listener.
   */
  public void removeListener(ConnectionServiceListener listener) {
    listeners.remove(listener);
  }

  /**
   * @return true whether the connection is established now,
   * false otherwise.
   */
  public boolean isConnected() {
    return connection != null &&
        Globals.SERVICE.getServiceState() == 3;
  }

  /**
   * @return token to access to the resources. Don't modify this token!
   */
  public String getToken() {
    return token;
  }

  /**
   * @return protocol name.
   */
  public String getProtocol() {
    return protocol;
  }

  /**
   * Sets protocol to use in the connection (http or https).
   *
   * @param protocol to set.
   */
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * @return host to connect to.
   */
  public String getHost() {
    return host;
  }

  /**
   * Sets host to use for connection.
   *
   * @param host
   */
  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getServerId() {
    return serverId;
  }

  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Start connection, which includes authorize step.
   */
  public void connect() {
    // Reporting a failure instead of dropping the request makes the retry controller schedule
    // another attempt. That attempt meets this guard again until the running flow ends or 60 s
    // pass.
    if (!beginReconnect()) {
      // Another connect flow is running; report this attempt as failed so the retry timer takes over.
      logger.warn("Connect requested while another connect flow is running - deferred to the ladder.");
      listeners.forEach(ConnectionServiceListener::onFailedToConnect);
      return;
    }
    listeners.forEach(ConnectionServiceListener::onTryToConnect);
    authorize();
  }

  /**
   * Connects unless the event stream is connected and a usable token is present, in which case the existing
   * session and stream are kept.
   */
  public void ensureConnected() {
    if (streamConnected && hasUsableToken()) {
      logger.warn("Protocol connected, but the server session and the event stream are already up - keeping them instead of authorising again.");
      return;
    }
    connect();
  }

  /**
   * Whether the cached token is a real token rather than {@code null}, {@link #TOKEN_FLAG_REQUESTED} or
   * {@link #TOKEN_FLAG_ERROR}.
   */
  private boolean hasUsableToken() {
    final String current = token;
    return current != null && !TOKEN_FLAG_REQUESTED.equals(current) && !TOKEN_FLAG_ERROR.equals(current);
  }

  /**
   * Initialize the ping reading. Initialize ping reading needs token.
   */
  private void initializePingPeriod() {
    final String hostWithProtocol = String.format("%s://%s", protocol, host);
    Callback onFailure = () -> onConnectionFailed(Globals.mBundle.getString("connection_auth_failed"));
    BiConsumer<Integer, Map<String, Object>> onResult = this::onGetPingPeriodResultReceived;
    GetGeneralSettingRequest getPingPeriodRequest =
        new GetGeneralSettingRequest(hostWithProtocol, port, token, "ping_period");
    getPingPeriodRequest.setFailureCallback(onFailure);
    getPingPeriodRequest.setResultCallback(onResult);
    getPingPeriodRequest.execute();
  }

  /**
   * Disconnects from the server.
   */
  void disconnect() {
    token = null;
    closeConnection();
  }

  public enum ReconnectType {
    ConnectByToken, ConnectWithoutToken, FullConnectionProcess
  }

  /**
   * Asynchronously do authorization process.
   */
  public void authorize() {
    authorize(null, () -> onConnectionFailed(Globals.mBundle.getString("connection_auth_failed")),
        ReconnectType.FullConnectionProcess);
  }

  /**
   * failureCallback must not be null, because every failure path calls it without a check.
   * onSuccess may be null.
   */
  public void authorize(Consumer<String> onSuccess, Callback failureCallback, ReconnectType reconnectType) {
    // Without services no request is made: onSuccess runs on a new thread, and failureCallback is
    // never called.
    if (NorvivexDC.APPLICATION_CONTEXT.isNoServices()) {
      // Without services there is no authorisation request, so release the guard and report success.
      endReconnect();
      new Thread(() -> {
        if (onSuccess != null) {
          onSuccess.accept("success");
        }
      }).start();
      return;
    }
    final boolean fullConnectionProcess = reconnectType == ReconnectType.FullConnectionProcess;
    User user = Globals.SERVICE.getUserManager().getCurrentUser();
    // The guard is released and the token is left unchanged.
    if (user == null) {
      onConnectionFailed(Globals.mBundle.getString("connection_auth_failed"));
      return;
    }

    // Mark the token as requested, unless another authorisation has already done so.
    final boolean superseding;
    // The check and the set of the requested marker happen under one lock, so of two concurrent
    // calls only one sends an authorisation request.
    synchronized (this) {
      superseding = TOKEN_FLAG_REQUESTED.equals(token);
      if (!superseding) {
        token = TOKEN_FLAG_REQUESTED;
      }
    }

    if (superseding) {
      logger.warn("Authorisation already in flight - reporting this attempt as failed.");
      failureCallback.call();
      return;
    }

    String hostWithProtocol = String.format("%s://%s", protocol, host);
    AuthRequest authRequest = new AuthRequest(hostWithProtocol, port,
        reconnectType == ReconnectType.ConnectByToken ? refreshToken : null);
    authRequest.setUserId(user.getId());
    authRequest.setPassword(password);
    authRequest.setServerId(serverId);
    authRequest.setFailureCallback(() -> {
      // Resets the marker to null so a later authorisation is not treated as superseding this
      // failed one.
      token = null;
      failureCallback.call();
    });
    authRequest.setResultCallback((statusCode, data) -> {
      try {
        // A missing success entry counts as failure. A value that is not a Boolean throws and is
        // caught below.
        boolean success = (Boolean) data.getOrDefault("success", false);
        if (success) {
          // Shadows the field; the field is set in onAuthSuccess, before onSuccess runs.
          final String token = (String) data.get("token");
          refreshToken = (String) data.get("refresh_token");
          logger.warn("User authenticated.");
          // The value of expires_at is used as a delay in milliseconds, less a 3 000 ms margin and
          // never below 3 000 ms: 600 000 gives 597 000. A value that is not a Double throws and
          // is handled below as a failed authentication.
          double timerTime = Math.max(3_000, ((double) data.get("expires_at")) - 3_000);
          // Only one refresh is pending at a time; each success replaces the previous timer.
          if (refreshTokenTimer != null) {
            refreshTokenTimer.cancel();
          }
          refreshTokenTimer = new Timer();
          refreshTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              // The refresh is not a full connection process, so it only replaces the token: the
              // ping period is not fetched again and the stream is not reopened. While another
              // authorisation is in flight, the refresh fails and only logs.
              ConnectionService.this.authorize(t -> logger.warn("token was refreshed successfully"),
                  () -> logger.error("unable to refresh the token!"),
                  ReconnectType.ConnectWithoutToken);
            }
          }, (long) timerTime);
          // onAuthSuccess runs first so that onSuccess sees the new token in the field.
          onAuthSuccess(token, fullConnectionProcess);
          if (onSuccess != null) {
            onSuccess.accept(token);
          }
        } else {
          logger.warn("Failed to authenticate the user");
          // The error flag differs from the requested marker, so a later authorisation still
          // proceeds, while hasUsableToken rejects this value.
          token = TOKEN_FLAG_ERROR;
          final String message = (String) data.getOrDefault("message", Globals.mBundle.getString("connection_auth_failed"));
          onConnectionFailed(message);
          failureCallback.call();
        }
      } catch (Exception ex) {
        logger.warn("Failed to authenticate the user", ex);
        token = TOKEN_FLAG_ERROR;
        onConnectionFailed(Globals.mBundle.getString("connection_auth_failed"));
        failureCallback.call();
      }
    });
    authRequest.execute();
  }

  /**
   * Handle result of geting ping period.
   *
   * @param statusCode
   * @param data
   */
  private void onGetPingPeriodResultReceived(Integer statusCode, Map<String, Object> data) {
    try {
      boolean success = (Boolean) data.getOrDefault("success", false);
      if (success) {
        onGetPingPeriodSuccess((String) data.get("value"));
      } else {
        String message = (String) data.getOrDefault("message", Globals.mBundle.getString("connection_auth_failed"));
        onConnectionFailed(message);
      }
    } catch (Exception ex) {
      onConnectionFailed(Globals.mBundle.getString("connection_auth_failed"));
    }
  }

  private void onConnectionFailed(String message) {
    // Terminal failure of the flow: release the guard.
    endReconnect();
    listeners.forEach(ConnectionServiceListener::onFailedToConnect);
  }

  /**
   * Handle user successful authorization.
   */
  private void onAuthSuccess(String token, boolean fullConnectionProcess) {
    this.token = token;

    // Don't get ping period every time if connection was interrupted and re-established.
    if (fullConnectionProcess) {
      // Fetching the ping period is what opens the event stream, so flows of the other types keep
      // the current stream.
      initializePingPeriod();
    }
  }

  /**
   * Handle result of geting ping period.
   *
   * @param pingPeriod
   */
  private void onGetPingPeriodSuccess(String pingPeriod) {
    // A missing or non-numeric value throws here, and the caller's catch reports it as a
    // connection failure.
    this.pingPeriod = Integer.parseInt(pingPeriod);
    logger.warn(String.format("Ping period %s set.", pingPeriod));
    openConnection();
  }

  /**
   * Do start of real connection to the SSE channel.
   */
  private void openConnection() {
    // Proof of life from the previous connection must not carry over to the new one.
    clearLivenessSignals();
    if (connection != null) {
      connection.removeListener(null);
      connection.close();
    }
    connection = new Connection(host, port, token);
    connection.addListener(this);
    connection.connect();
  }

  private void clearLivenessSignals() {
    lastDataReceived = 0;
    lastRestPingSuccess = 0;
    streamConnected = false;
  }

  /**
   * Brutal close current connection even when it is healthy.
   */
  public void closeConnection() {
    clearLivenessSignals();
    if (connection != null) {
      connection.close();
      // Notifies listeners of the close directly, so the retry controller schedules a reconnect if
      // it is running.
      onConnectionClosed(connection);
      connection = null;
    }
  }

  /**
   * Sends the disconnect request and then removes the token.
   * Executes onExit anyway.
   *
   * @param onExit
   */
  public void sendDisconnectRequest(Runnable onExit) {
    // Without a token, onExit runs at once. Otherwise it runs once, after the disconnect request
    // fails or after the token removal succeeds or fails.
    String token = getToken();
    if (token == null && onExit != null) {
      onExit.run();
    } else {
      String host = ConnectionUtil.getHostWithProtocol();
      int port = ConnectionUtil.getPort();
      logger.warn("Sending disconnect request to {}:{}", host, port);
      DisconnectRequest request = new DisconnectRequest(host, port, token);
      request.setErrorCallback(() -> {
        logger.error("Failed to perform disconnect request.");
        if (onExit != null) {
          onExit.run();
        }
      });
      request.setResultCallback(httpStatusCode -> {
        // An error status is only logged; removal of the token is still requested.
        if (httpStatusCode >= 400) {
          logger.error(String.format("Failed to disconnect request: received code %d", httpStatusCode));
        }
        RemoveAuthTokenRequest removeAuthTokenRequest = new RemoveAuthTokenRequest(host, port, token);
        removeAuthTokenRequest.setResultCallback(rc -> {
          logger.warn("Token removed.");
          if (onExit != null) {
            onExit.run();
          }
        });
        removeAuthTokenRequest.setFailureCallback(() -> {
          logger.warn("Unable to remove token.");
          if (onExit != null) {
            onExit.run();
          }
        });
        removeAuthTokenRequest.execute();
      });
      request.execute();
    }
  }
}
