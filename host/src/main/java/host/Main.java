// The start: plays the platform for a user. Reads one command a line from a file (or stdin),
// passes it to the platform stand-in and prints what the user would see.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import stubs.platform.Calls;
import stubs.platform.Forms;
import stubs.platform.Operations;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Scheduler;
import stubs.platform.Threads;

public class Main {
    /**
     * Command words whose KDBizException the main loop reports as a page message instead of an
     * error line; only the first word of the line is checked.
     */
    private static final List<String> PAGE_COMMANDS = Arrays.asList("click", "do");

    public static void main(String[] args) throws Exception {
        // A kd.db.url given with -D is kept; otherwise the database is an H2 file under
        // target/hostdb, resolved against the working directory at start-up.
        if (System.getProperty("kd.db.url") == null) {
            System.setProperty("kd.db.url", "jdbc:h2:file:" + Paths.get("target", "hostdb", "kd").toAbsolutePath());
        }
        // Only the first argument is used, as a UTF-8 script file; with no argument the commands
        // are read from standard input.
        BufferedReader in = new BufferedReader(args.length > 0
                ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped before the echo, so they leave no
            // trace in the output.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
                // Threads.awaitAll runs before Forms.poll, so the threads the command started have
                // been awaited when the forms are polled.
                Threads.awaitAll();
                Forms.poll();
            } catch (KDBizException e) {
                // a business error of a page's operation is shown as a message; elsewhere it is an error
                Output.add(PAGE_COMMANDS.contains(line.split("\\s+")[0])
                        ? "message: KDBizException: " + e.getMessage() : "error: " + e);
            } catch (Throwable e) {
                // Anything else thrown, Errors included, becomes an error line and the loop goes
                // on to the next command.
                Output.add("error: " + e);
            }
            // Awaited again even when the command failed, so output from threads it started is
            // printed under this command and not under the next one.
            Threads.awaitAll();
            Output.drain().forEach(System.out::println);
        }
        // The exit status is 0 whatever the commands did; failures show only as error lines.
        System.exit(0);
    }

    /**
     * A command missing a required word, such as "show" alone, throws
     * ArrayIndexOutOfBoundsException, which main reports as an error line.
     */
    private static void run(String line) throws Throwable {
        String[] words = line.split("\\s+");
        // rest holds the words after the command, e.g. "op bill save 5" gives [bill, save, 5].
        List<String> rest = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
        switch (words[0]) {
            case "load":
                int count = Records.load(new String(Files.readAllBytes(Paths.get(words[1])), StandardCharsets.UTF_8));
                Output.add("loaded " + count + " records");
                break;
            case "show":
                // The first word after "show" is the entity; any further words go to Records.show
                // as a list, possibly empty.
                Records.show(words[1], rest.subList(1, rest.size())).forEach(Output::add);
                break;
            case "op":
                // op ENTITY OPKEY PKID... [VARIABLE=VALUE...] [FIELD:=VALUE...]
                OperateOption option = OperateOption.create();
                List<Object> ids = new ArrayList<>();
                Map<String, String> changes = new LinkedHashMap<>();
                // ":=" must be tested before "=", because "name:=Bob" also contains "=" and would
                // otherwise become a variable named "name:". Any other word must parse as a long,
                // e.g. "42" gives id 42L; a non-number throws NumberFormatException.
                for (String w : rest.subList(2, rest.size())) {
                    if (w.contains(":=")) {
                        // Split at the first ":=", so "note:=a=b" sets note to "a=b"; a field
                        // named twice keeps its last value.
                        changes.put(w.substring(0, w.indexOf(":=")), w.substring(w.indexOf(":=") + 2));
                    } else if (w.contains("=")) {
                        option.setVariableValue(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
                    } else {
                        ids.add(Long.valueOf(w));
                    }
                }
                Operations.describe(words[2], Operations.runByIds(words[1], words[2], ids, option, changes)).forEach(Output::add);
                break;
            case "call":
                call(line.substring(4).trim());
                break;
            case "task":
                if (Scheduler.get().run(words[1])) {
                    Output.add("task " + words[1] + " done");
                }
                break;
            case "open":
                // open FORMID [PKID] [KEY=VALUE...]
                Map<String, String> params = new LinkedHashMap<>();
                String pkId = null;
                // A word without "=" is the record key, kept as text; if several appear the last
                // wins, e.g. "open f 7 8" opens key "8".
                for (String w : rest.subList(1, rest.size())) {
                    if (w.contains("=")) {
                        params.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
                    } else {
                        pkId = w;
                    }
                }
                Forms.open(words[1], pkId, params);
                break;
            case "set":
                // Everything after "set" goes as one text, so it may hold spaces.
                Forms.set(line.substring(3).trim());
                break;
            case "select":
                Forms.select(rest);
                break;
            case "click":
                Forms.click(words[1]);
                break;
            case "do":
                Forms.doOperation(Forms.current(), words[1], null);
                break;
            case "answer":
                // Only "yes", in any case, answers true; "no" and every other word answer false.
                Forms.answer("yes".equalsIgnoreCase(words[1]));
                break;
            case "close":
                Forms.closeCurrent(line.substring(5).trim());
                break;
            case "upload":
                Forms.upload(words[1], words[2]);
                break;
            // An unknown command is reported as output, not thrown, so it never reaches the error
            // handlers.
            default:
                Output.add("unknown command: " + words[0]);
        }
    }

    /** call CLASS[(JSON)] METHOD [JSON] */
    private static void call(String text) throws Throwable {
        int space = text.indexOf(' ');
        int paren = text.indexOf('(');
        String className;
        String ctorArgs = null;
        String tail;
        // A "(" starts constructor arguments only when a class name precedes it and it comes
        // before the first space, so parentheses inside the method's JSON stay in args.
        if (paren > 0 && (space < 0 || paren < space)) {
            className = text.substring(0, paren);
            // Trace for Foo({"a":1}) run {"x":2}: paren is 3, ") " is found at 11, ctorArgs is
            // {"a":1}, tail is run {"x":2}, so method is run and args is {"x":2}.
            int close = text.indexOf(") ", paren);
            // Without ") ", e.g. "Foo({})" with no method, the last ")" closes the arguments, tail
            // is empty and method becomes "".
            close = close < 0 ? text.lastIndexOf(')') : close;
            ctorArgs = text.substring(paren + 1, close);
            tail = text.substring(close + 1).trim();
        } else {
            // Text with no space at all makes substring(0, -1) throw, which main reports as an
            // error line.
            className = text.substring(0, space);
            tail = text.substring(space + 1).trim();
        }
        int split = tail.indexOf(' ');
        String method = split < 0 ? tail : tail.substring(0, split);
        // args is null, not empty, when nothing follows the method name.
        String args = split < 0 ? null : tail.substring(split + 1);
        Object result = Calls.call(className, ctorArgs, method, args);
        if (result instanceof FormShowParameter) {
            // the calling page shows the form it was given
            Forms.show(null, (FormShowParameter) result);
        } else {
            Output.add("returned: " + Calls.text(result));
        }
    }
}
