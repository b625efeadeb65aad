package analysis.variation;

import android.app.Activity;
import android.content.Context;
import android.os.ConditionVariable;

import app.util.AppUtils;

import text.StringUtils;

import chess.Position;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.backgroundanalysis.events.VariationAccumulatorEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import model.EngineInfo;
import engine.EvaluationResult;

import notation.MoveNotation;

import engine.options.CheckOption;
import engine.options.ComboOption;
import engine.options.EngineOption;
import engine.options.OptionType;
import engine.options.SpinOption;
import engine.options.StringOption;

import app.values.DepthLimit;
import app.values.InfiniteLimit;
import app.values.MoveTimeLimit;
import app.values.SearchLimit;

import uci.CommandBuilder;
import uci.OptionNames;

/**
 *
 * UCI engine process controller.
 * Only implements UCI protocol messages used by the app.
 *
 */
public class UciEngine {
    /** Lock for synchronizing engine operations. */
    public final ReentrantLock lock = new ReentrantLock();
    private volatile boolean stopped = false;
    private AtomicBoolean stopping = new AtomicBoolean(false);
    private Process process;
    /** Pushes UCI commands to the engine. */
    private PrintWriter writer;
    /** Reads engine output lines (stdout). */
    private BufferedReader reader;
    private boolean ready;
    /** Metadata about the engine (name/author/options). */
    private EngineInfo engineInfo;
    /** Current variation snapshot for streaming/parsing. */
    private volatile VariationAccumulator info = new VariationAccumulator();
    private String path;
    /** True while a search thread is running (go .. until bestmove). */
    public volatile boolean searching;
    /** True from go until its "bestmove" has been read. */
    private volatile boolean bestMovePending;
    public int moveIndex = -1;
    public Thread searchThread;
    /** Activity for UI callbacks. Null when running in headless/background mode. */
    private Activity activity;
    /** True when running in headless mode (background analysis). */
    private boolean headless = false;
    /** Last MultiPV count requested. */
    private int multiPv;

    public UciEngine(Activity activity) {
        this.moveIndex = -1;
        this.activity = activity;
        this.headless = false;
    }

    public UciEngine() {
        this.moveIndex = -1;
        this.headless = true;
    }

    private void awaitReadyOk() throws IOException {
        send(new CommandBuilder("isready").build());
        readWithTimeout();
    }

    private boolean isReadyOrBestMove(String line) {
        return StringUtils.startsWith(line, "readyok") || StringUtils.startsWith(line, "bestmove");
    }

    private boolean startsWithIgnoreCase(String line, String text) {
        return line.toLowerCase().startsWith(text.toLowerCase());
    }

    private void quitProcess() {
        try {
            // If quit or waitFor throws, the process is destroyed.
            send("quit");
            process.waitFor();
        } catch (Exception ignored) {
            try {
                if (process != null)
                    process.destroy();
            } catch (Exception ignore) { }
        }
    }

    private void readUntilReady(ReadResult result) {
        try {
            String line;
            boolean readyOk = false;
            while ((line = reader.readLine()) != null) {
                // A search stopped from outside answers "bestmove" and the isready after stop
                // "readyok", in either order. Both are read, so the next search does not take the
                // old bestmove for the end of its own.
                if (isReadyOrBestMove(line)) {
                    if (StringUtils.startsWith(line, "bestmove"))
                        bestMovePending = false;
                    else
                        readyOk = true;
                    if (readyOk && !bestMovePending)
                        return;
                }
            }
            // The output ended before the replies: the engine process has exited.
            result.setError(new IOException("engine output ended"));
        } catch (IOException e) {
            result.setError(e);
        } catch (Exception e) {
            result.setError(new IOException(e));
        }
    }

    private void initUci(AtomicReference<Boolean> ok) {
        try {
            send(new CommandBuilder("uci").build());
            readInfo();
            ok.set(true);
        } catch (Exception e) {
            ok.set(false);
        }
    }

    /**
     * Unlike readWithTimeout, this waits with no time bound and matches only a whole "readyok"
     * line. A silent engine therefore blocks the caller, and end of stream returns quietly.
     */
    private void readUntilReadyOk() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equalsIgnoreCase("readyok"))
                break;
        }
    }

    private void readWithTimeout() throws IOException {
        final ReadResult result = new ReadResult();

        Thread t = new Thread(() -> readUntilReady(result));

        t.start();
        try {
            // The reader thread gets five seconds to see "readyok" and a pending "bestmove". An
            // error it recorded is rethrown, and a thread still alive afterwards is reported as an
            // IOException.
            t.join(5000);
            if (!result.isOk())
                throw result.getError();
            if (t.isAlive())
                throw new IOException();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Null and empty input both give "". Other strings are trimmed.
     */
    private String trimOrEmpty(String s) {
        return (s == null || s.isEmpty()) ? "" : s.trim();
    }

    private void send(String cmd) {
        // Single point for outbound UCI commands.
        writer.println(cmd);
        writer.flush();
    }

    private void setOption(String name, String value) {
        CommandBuilder cb = new CommandBuilder("setoption");
        cb.param(OptionNames.NAME, name).param(OptionNames.VALUE, value);
        send(cb.build());
    }

    private String joinWords(String acc, String token) {
        // The first token is used without a leading space.
        return acc.isEmpty() ? token : acc + " " + token;
    }

    private void stopSafely() {
        try {
            stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses a UCI "option" line by keyword: each keyword switches which field the following
     * tokens join, and space-separated words are joined back with single spaces. For example,
     * "option name Skill Level type spin default 20 min 0 max 20" gives a spin option named "Skill
     * Level" with default 20 and range 0 to 20. Each "var" token adds one combo choice.
     */
    private EngineOption parseOption(String line) {
        int part = 0;
        String optionText = line.substring("option ".length());
        String[] parts = optionText.split("\\s+");
        List<String> vars = new ArrayList<>();
        String type = "";
        String defaultString = "";
        String name = "";
        String min = "";
        String max = "";
        for (String s : parts) {
            if (s == null)
                continue;
            if (s.isEmpty())
                continue;
            if (s.equals("name")) {
                part = 1;
                name = "";
                continue;
            }
            if (s.equals("type")) {
                part = 2;
                type = "";
                continue;
            }
            if (s.equals("default")) {
                part = 3;
                defaultString = "";
                continue;
            }
            if (s.equals("min")) {
                part = 4;
                min = "";
                continue;
            }
            if (s.equals("max")) {
                part = 5;
                max = "";
                continue;
            }
            if (s.equals("var")) {
                part = 6;
                continue;
            }
            if (part == 1) {
                name = joinWords(name, s);
                continue;
            }
            if (part == 2) {
                type = joinWords(type, s);
                continue;
            }
            if (part == 3) {
                defaultString = joinWords(defaultString, s);
                continue;
            }
            if (part == 4) {
                min = joinWords(min, s);
                continue;
            }
            if (part == 5) {
                max = joinWords(max, s);
                continue;
            }
            if (part == 6)
                vars.add(s);
        }
        // An unknown type name makes valueOf throw IllegalArgumentException. A spin option with a
        // missing or non-numeric default, min or max makes parseInt throw. Any other known type
        // returns null, which readInfo skips.
        final OptionType optType = OptionType.valueOf(type.toUpperCase(Locale.ENGLISH));
        EngineOption option = null;
        if (optType == OptionType.SPIN) {
            option = new SpinOption(name, Integer.parseInt(defaultString), Integer.parseInt(min), Integer.parseInt(max));
        } else if (optType == OptionType.CHECK) {
            option = new CheckOption(name, Boolean.parseBoolean(defaultString));
        } else if (optType == OptionType.COMBO) {
            option = new ComboOption(name, vars.toArray(new String[vars.size()]), defaultString);
        } else if (optType == OptionType.STRING) {
            option = new StringOption(name, defaultString);
        }
        return option;
    }


    // Process lifecycle
    private void killProcess(int timeoutMs) {
        // Only the first caller proceeds; any concurrent or repeated call returns at once. Once
        // the process is stopped, later calls do nothing until the engine is started again.
        if (!stopping.compareAndSet(false, true))
            return;
        if (stopped)
            return;
        // UI callbacks are cut off before quitting so a late engine line is not routed to an
        // activity that is going away.
        activity = null;
        try {
            Thread quitThread = new Thread(this::quitProcess);
            quitThread.start();
            // quit plus waitFor runs on its own thread so it can be bounded. If it is still alive
            // after timeoutMs, the process is destroyed forcibly.
            quitThread.join(timeoutMs);

            if (quitThread.isAlive() && process != null) {
                process.destroy();
            }
        } catch (Exception ignored) {
        } finally {
            // Set in finally so the engine counts as stopped even if quitting threw; stopping is
            // reset to let a later start and kill cycle proceed.
            stopped = true;
            stopping.set(false);
        }
    }

    private void interruptSearch() {
        // Interrupt in-flight search safely.
        if (Thread.currentThread() != searchThread) {
            try {
                AppUtils.stopThread(searchThread);
                if (searchThread != null) {
                    // The reference is cleared only if it was set, and a GC hint follows so the
                    // old thread can be collected.
                    searchThread = null;
                    AppUtils.triggerGc(1);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void readInfo() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            // Prefix matching ignores case, but the prefix length is still stripped from the
            // original line.
            if (startsWithIgnoreCase(line, "id name ")) {
                engineInfo.setName(trimOrEmpty(stripPrefix(line, "id name ")));
            } else if (startsWithIgnoreCase(line, "id author ")) {
                engineInfo.setAuthor(trimOrEmpty(stripPrefix(line, "id author ")));
            } else if (startsWithIgnoreCase(line, "option ")) {
                EngineOption op = parseOption(line);
                if (op != null)
                    engineInfo.addOption(op);
            } else if (startsWithIgnoreCase(line, "uciok")) {
                return;
            }
        }
        // The output ended before "uciok": the program has exited without answering as an engine.
        throw new IOException("engine output ended");
    }

    private void sendStop() throws IOException {
        send(new CommandBuilder("stop").build());
        awaitReadyOk();
    }

    private String stripPrefix(String line, String prefix) {
        return line.substring(prefix.length());
    }

    public synchronized void startEngine(File nativeLibDir, String workingDir, String executablePath)
            throws IOException {

        ready = false;
        // A fixed identifier string in place of a path selects the bundled engine. It is launched
        // by trying, in order, the executable name and then the library name in the native library
        // dir, and then the same two names in the app's "lib" dir. The last attempt's IOException
        // propagates to the caller.
        if (StringUtils.areEqual(executablePath, "f9634540-0d6f-4d8d-b45b-c7101fc3c184")) {
            engineInfo = new EngineInfo();
            this.path = executablePath;
            engineInfo.setPath(EngineLifecycle.getEnginePath());
            String libName = EngineLifecycle.getLibraryName();
            String executableName = EngineLifecycle.getExecutableName();
            try {
                // First try the executable name in the native library dir
                ProcessBuilder pb = new ProcessBuilder()
                        .directory(new File(activity.getApplicationInfo().nativeLibraryDir))
                        .command(executableName)
                        .redirectErrorStream(false);
                process = pb.start();
            } catch (IOException e1) {

                try {
                    // Then the library name in the native library dir
                    ProcessBuilder pb = new ProcessBuilder()
                            .directory(new File(activity.getApplicationInfo().nativeLibraryDir))
                            .command(libName)
                            .redirectErrorStream(false);
                    process = pb.start();
                } catch (IOException e2) {

                    try {
                        // Then the executable name in the app's lib dir
                        ProcessBuilder pb = new ProcessBuilder()
                                .directory(new File(activity.getFilesDir().getParentFile(), "lib"))
                                .command(executableName)
                                .redirectErrorStream(false);
                        process = pb.start();
                    } catch (IOException e3) {
                        // Last resort: the library name in the app's lib dir
                        ProcessBuilder pb = new ProcessBuilder()
                                .directory(new File(activity.getFilesDir().getParentFile(), "lib"))
                                .command(libName)
                                .redirectErrorStream(false);
                        process = pb.start();
                    }
                }
            }

            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } else {
            engineInfo = new EngineInfo();
            File f = new File(executablePath);
            this.path = f.getAbsolutePath();
            // The path is made relative to workingDir: "/x/eng" becomes "./x/eng" and "eng"
            // becomes "./eng".
            String target = executablePath.startsWith("/") ? "." + executablePath : "./" + executablePath;
            process = new ProcessBuilder(target)
                    .directory(new File(workingDir))
                    .redirectErrorStream(false)
                    .start();
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            engineInfo.setPath(executablePath);
        }
        // ready is true only after the process and both streams exist; any IOException above
        // leaves it false. The new process is not stopped, so a later kill ends it.
        stopped = false;
        ready = true;
    }
    /**
     * Starts the UCI engine process with the given configuration.
     */
    public synchronized void startEngineWithContext(Context context, File nativeLibDir, String workingDir, String executablePath)
            throws IOException {

        ready = false;
        if (StringUtils.areEqual(executablePath, "f9634540-0d6f-4d8d-b45b-c7101fc3c184")) {
            engineInfo = new EngineInfo();
            this.path = executablePath;
            engineInfo.setPath(EngineLifecycle.getEnginePath());

            String libName = EngineLifecycle.getLibraryName();
            String executableName = EngineLifecycle.getExecutableName();

            try {
                // First try the executable name in the native library dir
                ProcessBuilder pb = new ProcessBuilder()
                        .directory(new File(context.getApplicationInfo().nativeLibraryDir))
                        .command(executableName)
                        .redirectErrorStream(false);
                process = pb.start();
            } catch (IOException e1) {
                try {
                    // Then the library name in the native library dir
                    ProcessBuilder pb = new ProcessBuilder()
                            .directory(new File(context.getApplicationInfo().nativeLibraryDir))
                            .command(libName)
                            .redirectErrorStream(false);
                    process = pb.start();
                } catch (IOException e2) {
                    try {
                        // Then the executable name in the app's lib dir
                        ProcessBuilder pb = new ProcessBuilder()
                                .directory(new File(context.getFilesDir().getParentFile(), "lib"))
                                .command(executableName)
                                .redirectErrorStream(false);
                        process = pb.start();
                    } catch (IOException e3) {
                        // Last resort: the library name in the app's lib dir
                        ProcessBuilder pb = new ProcessBuilder()
                                .directory(new File(context.getFilesDir().getParentFile(), "lib"))
                                .command(libName)
                                .redirectErrorStream(false);
                        process = pb.start();
                    }
                }
            }

            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } else {
            engineInfo = new EngineInfo();
            File f = new File(executablePath);
            this.path = f.getAbsolutePath();
            String target = executablePath.startsWith("/") ? "." + executablePath : "./" + executablePath;
            process = new ProcessBuilder(target)
                    .directory(new File(workingDir))
                    .redirectErrorStream(false)
                    .start();
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            engineInfo.setPath(executablePath);
        }
        stopped = false;
        ready = true;
    }

    /**
     * Sets the activity for UI callbacks.
     * @param activity The activity to use for UI callbacks.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMoveIndex(int moveIndex) {
        this.moveIndex = moveIndex;
    }

    /**
     * Configures Multi-PV lines used for analysis.
     */
    public void setMultiPv(int n) {
        multiPv = n;
        setOption("MultiPV", String.valueOf(n));
        info.setMaxVariations(n);

        // Keep the MultiPV option in sync with the requested count.
        if (engineInfo != null) {
            List<EngineOption> options = engineInfo.getOptions();
            if (options != null) {
                for (EngineOption option : options) {
                    // Only the first MultiPV option is updated. It is cast to SpinOption, so it is
                    // assumed to be a spin option.
                    if (option != null && option.isMultiPv()) {
                        SpinOption spinOption = (SpinOption) option;
                        spinOption.setValue(n);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the current position using a FEN string.
     */
    public void setPosition(String fen) throws IOException {
        CommandBuilder cb = new CommandBuilder("position");
        cb.param("fen", fen);
        send(cb.build());
        // With a UI, the wait is bounded by a timeout so a stuck engine surfaces as an
        // IOException. Headless mode waits without a bound.
        if (!headless) {
            awaitReadyOk();
        } else {
            sendIsReady();
        }

        // position reset => reset info
        VariationAccumulator fresh = new VariationAccumulator(
                new Position(fen).getSideToMove()
        );
        fresh.setId(fen);
        info = fresh;
    }

    /**
     * Starts analysis for the given FEN and Multi-PV count.
     */
    public void startAnalysis(String fen, int multiPv) throws IOException {
        // Checked once without the lock as a fast path and again under the lock, because another
        // thread may have started a search in between.
        if (searching)
            return;

        lock.lock();
        try {
            if (searching)
                return;
            // Order matters: position, then MultiPV, then a sync point, so the engine has applied
            // both before go is sent.
            setPosition(fen);
            setMultiPv(multiPv);
            awaitReadyOk();

            // go
            go(new InfiniteLimit());
        } catch (IOException e) {
            // Couldn't reach a synchronized state: terminate the process.
            try {
                killProcess(2000);
            } catch (Exception ignored) {
            }
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts a search with the given limit.
     *
     * @param limit the search limit to send with `go`
     */
    public void go(final SearchLimit limit) {
        final long delayMs;
        if (searching)
            return;
        lock.lock();
        try {
            if (searching)
                return;
            CommandBuilder cb = new CommandBuilder("go");
            if (limit instanceof MoveTimeLimit) {
                cb.add(OptionNames.MOVETIME + " " + String.valueOf(((MoveTimeLimit) limit).value));
                // MoveTime and depth searches poll every 250 ms. An infinite search polls every 60
                // ms so analysis lines reach the UI sooner.
                delayMs = 250;
            } else if (limit instanceof DepthLimit) {
                cb.add(OptionNames.DEPTH + " " + String.valueOf(((DepthLimit) limit).value));
                delayMs = 250;
            } else {
                cb.add(OptionNames.INFINITE);
                delayMs = 60;
            }
            send(cb.build());
            bestMovePending = true;
            // Start a lightweight worker that consumes UCI lines until bestmove.
            final ConditionVariable started = new ConditionVariable();
            searchThread = new Thread(new Runnable() {
                private void readLineTo(ReadResult result) {
                    try {
                        // Blocking readLine is wrapped with timeout in caller thread.
                        String line = reader.readLine();
                        result.setLine(line);
                    } catch (IOException e) {
                        result.setError(e);
                    } catch (Exception e) {
                        result.setError(new IOException(e));
                    }
                }

                @Override
                public void run() {
                    boolean stopNeeded = false;
                    // The flag is set on the worker, not on the caller. The caller waits on
                    // "started" so that go() only returns once a second call to go() would see
                    // searching as true.
                    searching = true;
                    // Opened only after searching is true. Opening it earlier could let a second
                    // go() slip past the searching check.
                    started.open();
                    try {
                        while (searching) {
                            // Thread.interrupted() clears the interrupt flag. An interrupt from
                            // interruptSearch therefore ends the loop here or at the second check
                            // after routing, without sending stop again, because stop() already
                            // sends it.
                            if (Thread.interrupted())
                                break;
                            String line = null;
                            // Poll readiness to avoid indefinitely blocking on readLine.
                            if (reader.ready()) {
                                // readLine will return immediately
                                line = reader.readLine();
                            } else {
                                // Sleep in small increments to remain interruptible.
                                int polls = 0;
                                while (!reader.ready()) {
                                    Thread.sleep(delayMs);
                                    polls++;
                                    // Total time spent polling so far. With delayMs 250, 240 polls
                                    // reach 60000 ms and end the polling loop, after which a
                                    // single blocking read is tried on a helper thread.
                                    long waited = polls * delayMs;
                                    if (waited >= 60000L) {
                                        break;
                                    }
                                }

                                if (!reader.ready()) {
                                    // Blocking read on a helper thread, bounded by a timeout.
                                    final ReadResult result = new ReadResult();
                                    Thread readThread = new Thread(() -> readLineTo(result));

                                    readThread.start();

                                    // A read that has not returned within ten minutes means the
                                    // engine is taken as hung. The process is then killed and the
                                    // loop ends without sending stop, because the streams are no
                                    // longer usable; the search counts as over.
                                    readThread.join(600000L);

                                    if (readThread.isAlive()) {
                                        killProcess(2000);
                                        stopNeeded = false;
                                        searching = false;
                                        break;
                                    }

                                    if (result.isOk()) {
                                        line = result.getLine();
                                    } else {
                                        throw result.getError();
                                    }
                                } else {
                                    line = reader.readLine();
                                }
                            }
                            // A null line means the engine closed its output stream. This is
                            // treated like the end of the search so that stop still runs and
                            // clears the searching flag.
                            if (line == null) {
                                stopNeeded = true;
                                break;
                            }

                            // bestmove ends the search.
                            if ((limit instanceof MoveTimeLimit || limit instanceof DepthLimit || limit instanceof InfiniteLimit) && StringUtils.startsWith(line, "bestmove")) {
                                bestMovePending = false;
                                stopNeeded = true;
                                break;
                            }

                            if (Thread.interrupted())
                                break;

                            // Route the line into the accumulator (headless) or to the activity.
                            if (headless) {
                                // Headless lines are parsed into the accumulator; lines that
                                // aren't parseable info give null and are dropped.
                                EvaluationResult evaluation = MoveNotation.parseInfo(line);
                                if (evaluation != null)
                                    info.setBestVariation(evaluation);
                            } else if (activity instanceof MainActivity) {
                                MainActivity act = (MainActivity) activity;
                                act.postAnalysisUpdate(line, info);
                            }
                        }
                    } catch (IOException e) {
                        stopNeeded = true;
                    } catch (InterruptedException ignored) {
                    }
                    try {
                        // Emit final update to the UI (or publish the event in headless mode)
                        if (headless) {
                            // Headless mode: publish the accumulated variations
                            VariationAccumulatorEvent event = info.buildEvent();
                            if (event != null) {
                                AppUtils.postEvent(event);
                            }
                        } else {
                            // Normal mode: restart the update loop
                            if (activity instanceof MainActivity) {
                                MainActivity act = (MainActivity) activity;
                                // In UI mode, the activity's update loop restarts once the search
                                // ends.
                                act.restartBackgroundExecutor();
                            }
                        }
                    } finally {
                        // Send stop when the search ended on its own or the stream failed.
                        if (stopNeeded) {
                            stopSafely();
                        }
                    }
                }
            });
            // The search thread runs at low priority so it doesn't compete with the UI thread.
            searchThread.setPriority(Thread.MIN_PRIORITY);
            searchThread.start();
            // Blocks until run() has set searching, so the check at the top of go() stays valid
            // after this method returns.
            started.block();
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stops the current search.
     */
    public void stop() {
        if (!searching)
            return;
        lock.lock();
        try {
            if (!searching)
                return;
            interruptSearch();
            try {
                // stop is followed by isready, and the replies (bestmove and readyok) confirm the
                // engine has left the search.
                sendStop();
            } catch (IOException timeout) {
                // Engine did not answer in time: terminate the engine process.
                killProcess(2000);
            }
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally even if interrupting or stopping failed, so the next go() is
            // never blocked by a stale flag.
            searching = false;
            lock.unlock();
        }
    }

    /**
     * Probes whether the process behaves like a UCI engine.
     */
    public boolean probeUci() {
        AtomicReference<Boolean> ok = new AtomicReference<>(false);
        try {
            final Thread uciThread = new Thread(() -> initUci(ok));
            uciThread.start();
            uciThread.join(20000);
            // After 20 seconds without "uciok" the probe fails. Closing the reader would wait for
            // the lock held by the thread blocked in readInfo, so the process is ended instead,
            // which ends its output and releases that thread.
            if (uciThread.isAlive()) {
                ok.set(false);
                process.destroy();
                return false;
            }
            return ok.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits for the search thread to finish (if any).
     */
    public void waitForSearch() {
        // Waits with no time bound. An interrupt ends the wait early without restoring the
        // interrupt flag.
        if (searchThread != null && searchThread.isAlive()) {
            try {
                searchThread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Sends `quit` to the engine and kills the process if needed.
     */
    public void terminate() {
        killProcess(2000);
    }

    /**
     * Applies internal engine options based on engineInfo.
     */
        public void applyOptions() throws IOException {
            for (EngineOption o : engineInfo.getOptions()) {
                if (o.isOwnBook()) {
                    setOption("OwnBook", String.valueOf(false));
                    continue;
                }
                if (o.isPonder()) {
                    setOption("Ponder", String.valueOf(false));
                    continue;
                }
                if (o.isAnalyseMode()) {
                    setOption("UCI_AnalyseMode", String.valueOf(true));
                    continue;
                }
                if (o.isHash()) {
                    SpinOption s = (SpinOption) o;
                    // Hash defaults to 4. If the engine's maximum is lower, its minimum is used
                    // instead.
                    int value = 4;
                    if (value > s.getMaxValue()) {
                        value = s.getMinValue();
                    }
                    setOption("Hash", String.valueOf(value));
                    continue;
                }
                if (o.isMultiPv()) {
                    SpinOption s = (SpinOption) o;
                    // MultiPV defaults to 3, falling back to the engine minimum when 3 exceeds the
                    // maximum.
                    int value = 3;
                    if (value > s.getMaxValue()) {
                        value = s.getMinValue();
                    }
                    setOption("MultiPV", String.valueOf(value));
                    continue;
                }
                if (o.isThreads()) {
                    SpinOption s = (SpinOption) o;
                    // Threads is set to the engine minimum here; applyOptionsAuto uses the core
                    // count instead.
                    setOption("Threads", String.valueOf(s.getMinValue()));
                    continue;
                }
                if (o.isTableMemory()) {
                    SpinOption s = (SpinOption) o;
                    setOption("Table Memory", String.valueOf(s.getMinValue()));
                    continue;
                }
            }
            // A final isready makes sure the engine has applied every setoption before the caller
            // continues.
            sendIsReady();
        }

        public void applyOptionsAuto() throws IOException {
            for (EngineOption o : engineInfo.getOptions()) {
                if (o.isOwnBook()) {
                    setOption("OwnBook", String.valueOf(false));
                    continue;
                }
                if (o.isPonder()) {
                    setOption("Ponder", String.valueOf(false));
                    continue;
                }
                if (o.isAnalyseMode()) {
                    setOption("UCI_AnalyseMode", String.valueOf(true));
                    continue;
                }
                if (o.isHash()) {
                    SpinOption s = (SpinOption) o;
                    int value = 4;
                    if (value > s.getMaxValue()) {
                        value = s.getMinValue();
                    }
                    setOption("Hash", String.valueOf(value));
                    continue;
                }
                if (o.isMultiPv()) {
                    SpinOption s = (SpinOption) o;
                    int value = 3;
                    if (value > s.getMaxValue()) {
                        value = s.getMinValue();
                    }
                    setOption("MultiPV", String.valueOf(value));
                    continue;
                }
                if (o.isThreads()) {
                    SpinOption s = (SpinOption) o;
                    // Uses the core count when it lies inside the engine's range, otherwise the
                    // minimum. For example, 8 cores with a range of 1 to 4 gives 1, not 4.
                    int cores = AppUtils.getProcessorCount();
                    int value;
                    if (cores < s.getMinValue() || cores > s.getMaxValue())
                        value = s.getMinValue();
                    else
                        value = cores;
                    setOption("Threads", String.valueOf(value));
                    continue;
                }
                if (o.isTableMemory()) {
                    SpinOption s = (SpinOption) o;
                    setOption("Table Memory", String.valueOf(s.getMinValue()));
                    continue;
                }
            }
            sendIsReady();
        }

        public EngineInfo getEngineInfo() {
            return engineInfo;
        }

        /** Returns the last configured MultiPV count. */
        public int getMultiPv() {
            return multiPv;
        }

        /** Returns the FEN of the position the current variations belong to. */
        public String getPositionFen() {
            return info.getId();
        }

        /** Sends the `uci` command and parses engine identifiers/options. */
        public void sendUci() throws IOException {
            send(new CommandBuilder("uci").build());
            readInfo();
        }

        /** Returns whether the engine process has been terminated. */
        public boolean isStopped() {
            return stopped;
        }

        public void sendIsReady() throws IOException {
            send(new CommandBuilder("isready").build());
            readUntilReadyOk();
        }

}
