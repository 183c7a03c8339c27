package amobile.android.barcodesdk.scanner;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.Semaphore;

/**
 * Types text into the focused window by injecting key events from its own thread.
 * Instrumentation's sync key methods may not run on the main thread, so run() does the injecting.
 * Each public Dispatch or Paste call blocks until run() finishes, so calling one from the main
 * thread stalls it for the whole string.
 */
public class DispatchString2 extends Thread{

    private String m_sTag = "DispatchString2";
    private boolean m_bNewLine = false;
    private boolean m_bTabKey = false;
    private boolean m_bAddLength = false;

    private enum CmdType {
        ctrlV,
        enter,
        tab,
        string,
        pasteWenter,
        pasteWtab,
        none
    }
    private boolean m_interrupt = false;
    Instrumentation m_inst = new Instrumentation();

    /**
     * Both semaphores are fair and start with one permit, which the constructor takes at once.
     * After that, m_cmdSem counts pending commands and m_cmdCompleteSem counts finished ones.
     */
    private Semaphore m_cmdSem = new Semaphore(1, true);
    private Semaphore m_cmdCompleteSem = new Semaphore(1, true);

    private String m_suffix = "";
    private CmdType mCmdType = CmdType.none;
    private String mStringData = "";

    /**
     * Drains the initial permit of each semaphore. run() then waits for the first command, and
     * callers wait until run() has finished theirs.
     */
    public DispatchString2() {
        if (!m_cmdSem.tryAcquire()) {
            try {
                m_cmdSem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!m_cmdCompleteSem.tryAcquire()) {
            try {
                m_cmdCompleteSem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one press and one release of a key with the given meta state. Each event is stamped
     * with the current uptime and a repeat count of 0.
     */
    private void dispatchKeyCode(int keyCode, int mataState) {
        long when = SystemClock.uptimeMillis();
        long when2 = when;
        KeyEvent downEvent = new KeyEvent(when, when2, KeyEvent.ACTION_DOWN,
                keyCode, 0, mataState);
        m_inst.sendKeySync(downEvent);
        long when3 = SystemClock.uptimeMillis();
        long when4 = when3;
        KeyEvent upEvent;
        upEvent = new KeyEvent(when3, when4, KeyEvent.ACTION_UP, keyCode, 0,
                mataState);
        m_inst.sendKeySync(upEvent);
    }

    /**
     * Types '$' as shift-down, 4-down, 4-up, shift-up, so the target sees a held shift key and not
     * only a meta flag. The final shift release carries meta state 0.
     */
    private void dispatchKeyCode$() {
        long when = SystemClock.uptimeMillis();
        long when2 = when;
        KeyEvent downEvent = new KeyEvent(when, when2, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        m_inst.sendKeySync(downEvent);
        long when3 = SystemClock.uptimeMillis();
        long when4 = when3;
        KeyEvent downEvent2 = new KeyEvent(when3, when4, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_4, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        m_inst.sendKeySync(downEvent2);
        long when5 = SystemClock.uptimeMillis();
        long when6 = when5;
        KeyEvent upEvent2 = new KeyEvent(when5, when6, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_4, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        m_inst.sendKeySync(upEvent2);
        long when7 = SystemClock.uptimeMillis();
        long when8 = when7;
        KeyEvent upEvent;
        upEvent = new KeyEvent(when7, when8, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
        m_inst.sendKeySync(upEvent);
    }

    private void dispatchString(String str) {
        m_inst.sendStringSync(str);
    }

    /**
     * Maps a character to the key code run() sends for it; run() adds shift for 'A'-'Z', '~', '|',
     * '{', '}', '(', ')' and '%'. Both letter cases share a key code, as do '{' with '[' and '}' with
     * ']'. Any character not listed yields 0, which is KEYCODE_UNKNOWN.
     */
    private int getKeyCode(char ch) {
        if ((ch >= '0') && (ch <= '9')) {
            return KeyEvent.KEYCODE_0 + (ch - '0');
        }
        if ((ch >= 'A') && (ch <= 'Z')) {
            return KeyEvent.KEYCODE_A + (ch - 'A');
        }
        if ((ch >= 'a') && (ch <= 'z')) {
            return KeyEvent.KEYCODE_A + (ch - 'a');
        }
        if (ch == '+') {
            return KeyEvent.KEYCODE_PLUS;
        }
        if (ch == '-') {
            return KeyEvent.KEYCODE_MINUS;
        }
        if (ch == '*') {
            return KeyEvent.KEYCODE_STAR;
        }
        if (ch == '/') {
            return KeyEvent.KEYCODE_SLASH;
        }
        if (ch == '%') {
            return KeyEvent.KEYCODE_5;
        }
        if (ch == '.') {
            return KeyEvent.KEYCODE_PERIOD;
        }
        if (ch == '\n') {
            return KeyEvent.KEYCODE_ENTER;
        }
        if (ch == '@') {
            return KeyEvent.KEYCODE_AT;
        }
        if (ch == '\t') {
            return KeyEvent.KEYCODE_TAB;
        }
        if (ch == ' ') {
            return KeyEvent.KEYCODE_SPACE;
        }
        if ((ch == '{') || (ch == '[')) {
            return KeyEvent.KEYCODE_LEFT_BRACKET;
        }
        if ((ch == '}') || (ch == ']')) {
            return KeyEvent.KEYCODE_RIGHT_BRACKET;
        }
        if (ch == '~') {
            return KeyEvent.KEYCODE_GRAVE;
        }
        if (ch == '|') {
            return KeyEvent.KEYCODE_BACKSLASH;
        }
        // With shift added by run(), KEYCODE_9 and KEYCODE_0 give '(' and ')'.
        if (ch == '(') {
            return KeyEvent.KEYCODE_9;
        }
        if (ch == ')') {
            return KeyEvent.KEYCODE_0;
        }

        return 0;
    }

    private void notifyCommadComming()
    {
        m_cmdSem.release();
    }

    private void notifyCommadCompleted()
    {
        m_cmdCompleteSem.release();
    }

    private boolean waitCommandComming()
    {
        try {
            m_cmdSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean waitCommandCompleted()
    {
        try {
            m_cmdCompleteSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * mCmdType must be written before the release, because the semaphore pair is what carries it
     * to run().
     */
    public void DispatchCtrlV() {
        Log.d(m_sTag, "DispatchCtrlV - enter");
        mCmdType = CmdType.ctrlV;
        notifyCommadComming();
        waitCommandCompleted();
        Log.d(m_sTag, "DispatchCtrlV - exit");
    }

    public void DispatchEnter() {
        Log.d(m_sTag, "DispatchEnter - enter");
        mCmdType = CmdType.enter;
        notifyCommadComming();
        waitCommandCompleted();
        Log.d(m_sTag, "DispatchEnter - exit");
    }

    /**
     * Strips one trailing "\r\n", then, with add-length on, appends "@" and the remaining length.
     * For example "ABC\r\n" becomes "ABC", or "ABC@3" with add-length on. Inner "\r\n" pairs stay
     * in the text and run() splits on them. A null str throws before run() is woken.
     */
    public void DispatchString(String str) {
        Log.d(m_sTag, "DispatchString - enter");
        int loc = 0;

        mCmdType = CmdType.string;

        if (str.endsWith("\r\n"))
            loc = str.length() - 2;
        else
            loc = str.length();

        String tmp = str.substring(0, loc);

        if (m_bAddLength) tmp = tmp + "@" + loc;

        mStringData = tmp;

        notifyCommadComming();
        waitCommandCompleted();

        Log.d(m_sTag, "DispatchString - exit");
    }

    public void DispatchTAB() {
        Log.d(m_sTag, "DispatchTAB - enter");
        mCmdType = CmdType.tab;
        notifyCommadComming();
        waitCommandCompleted();
        Log.d(m_sTag, "DispatchTAB - exit");
    }

    public void PasteWithEnter() {
        Log.d(m_sTag, "PasteWithEnter - enter");
        mCmdType = CmdType.pasteWenter;
        notifyCommadComming();
        waitCommandCompleted();
        Log.d(m_sTag, "PasteWithEnter - exit");
    }

    public void PasteWithTab() {
        Log.d(m_sTag, "PasteWithTab - enter");
        mCmdType = CmdType.pasteWtab;
        notifyCommadComming();
        waitCommandCompleted();
        Log.d(m_sTag, "PasteWithTab - exit");
    }

    public void SetAddLength(boolean bAddLength) {
        m_bAddLength = bAddLength;
    }

    public void SetDebugTag(String sTag) {
        m_sTag = sTag;
    }

    public void SetNewLine(boolean bNewLine) {
        m_bNewLine = bNewLine;
        Log.d(m_sTag, "m_bNewLine - " + m_bNewLine);
    }

    public void SetSuffix(String sSuffix) {
        m_suffix = sSuffix;
        Log.d(m_sTag, "m_suffix - " + m_suffix);
    }

    public void SetTabKey(boolean bTabKey) {
        m_bTabKey = bTabKey;
        Log.d(m_sTag, "m_bTabKey - " + m_bTabKey);
    }

    /**
     * The flag is set before interrupting, so once the interrupted acquire makes
     * waitCommandComming return false, run() leaves its loop.
     */
    @Override
    synchronized
    public void interrupt()
    {
        Log.d(m_sTag, "interrupt enter");
        m_interrupt = true;
        super.interrupt();
        Log.d(m_sTag, "interrupt exit");
    }
    @Override
    public void run() {
        // Every command, including an unknown type, ends with exactly one notifyCommadCompleted,
        // matching each caller's single wait.
        while(!m_interrupt)
        {
            Log.d(m_sTag, "Wait Command");
            if (!waitCommandComming())
                break;

            switch (mCmdType)
            {
                case ctrlV:
                {
                    Log.d(m_sTag, "ctrlV");
                    dispatchKeyCode(KeyEvent.KEYCODE_V,KeyEvent.META_CTRL_ON);
                    break;
                }
                case enter:
                {
                    Log.d(m_sTag, "enter");
                    dispatchKeyCode(KeyEvent.KEYCODE_ENTER, 0);
                    break;
                }
                case tab:
                {
                    Log.d(m_sTag, "tab");
                    dispatchKeyCode(KeyEvent.KEYCODE_TAB, 0);
                    break;
                }
                case string:
                {
                    Log.d(m_sTag, "string");

                    char currentChar;
                    String tmp;

                    // "A\r\nB" becomes ["A","B"]. Every line but the last is typed followed by
                    // m_suffix and a newline; the last gets the optional newline and tab.
                    String[] lines = mStringData.split("\r\n");

                    for (int h=0; h < lines.length; h++) {
                        if(h < lines.length-1) {
                            Log.d(m_sTag,h + " = " +lines[h]);
                            tmp = lines[h] + m_suffix + "\n";
                        } else {
                            tmp = lines[h];
                            Log.d(m_sTag,h + " = " + tmp);
                            if (m_bNewLine) tmp = tmp + "\n";
                            if (m_bTabKey) tmp = tmp + "\t";
                        }

                        for (int i = 0; i < tmp.length(); i++) {
                            currentChar = tmp.charAt(i);

                            // Upper-case letters need shift, because getKeyCode gives both cases
                            // the same key.
                            if (('A' <= currentChar) && ('Z' >= currentChar)) {
                                dispatchKeyCode(getKeyCode(tmp.charAt(i)), KeyEvent.META_SHIFT_ON);
                                continue;
                            }

                            // Digits, lower-case letters, '[' and ']' go out unshifted. '$' has
                            // its own sequence, since getKeyCode has no entry for it.
                            switch (currentChar) {
                                case '~':
                                case '|':
                                case '{':
                                case '}':
                                case '(':
                                case ')':
                                case '%':
                                    dispatchKeyCode(getKeyCode(tmp.charAt(i)), KeyEvent.META_SHIFT_ON);
                                    break;

                                case '$':
                                    dispatchKeyCode$();
                                    break;

                                // A character without a mapping sends key code 0.
                                default:
                                    dispatchKeyCode(getKeyCode(tmp.charAt(i)), 0);
                                    break;
                            }
                        }
                    }
                    break;
                }
                // Ctrl+V pastes, and the Enter or Tab follows only after the paste key's release.
                case pasteWenter:{
                    Log.d(m_sTag, "pasteWenter");
                    dispatchKeyCode(KeyEvent.KEYCODE_V,KeyEvent.META_CTRL_ON);
                    dispatchKeyCode(KeyEvent.KEYCODE_ENTER, 0);
                    break;
                }
                case pasteWtab:{
                    Log.d(m_sTag, "pasteWtab");
                    dispatchKeyCode(KeyEvent.KEYCODE_V,KeyEvent.META_CTRL_ON);
                    dispatchKeyCode(KeyEvent.KEYCODE_TAB, 0);
                    break;
                }
                default:
                {
                    Log.d(m_sTag, "unknown");
                }
            }

            notifyCommadCompleted();
        }
    }
}
