/*
 * Runs the default-package programs TestCI, testim and SocketTest and checks what they print. The
 * first two run in this JVM with System.out captured; SocketTest runs in a child JVM whose output
 * is read line by line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The small programs of the default package, started as their README commands do.
 */
public class ProgramsTest {

    private static String run(Runnable program) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally restores the real
        // System.out even when the program throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so the expected strings, written with \n only, also hold
        // where the line separator is \r\n.
        return buffer.toString().replace("\r", "");
    }

    @Test
    public void testCIPrintsTheConcatInfoOfItsUdh() {
        assertEquals("true\nCI mr=7; seq=2; total=2; type=0\n", run(() -> TestCI.main(new String[0])));
    }

    @Test
    public void testimPrintsThreeBinaryStrings() {
        assertEquals("11101010\n01000000\n10101010\n", run(() -> testim.main(new String[0])));
    }

    @Test
    public void socketTestReadersReadWhatTheWritersSend() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same java binary and class path as the test, and its stderr is merged
        // so that all output arrives on the one stream read below.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "SocketTest")
                .redirectErrorStream(true).start();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean serverRead = false;
            boolean clientRead = false;
            long deadline = System.currentTimeMillis() + 15000;
            String line;
            // The loop ends when both readers have reported, when 15 seconds have passed, or when
            // the output ends; |= keeps a flag true once a line such as "12 SR READED. 34" has
            // matched.
            while (!(serverRead && clientRead) && System.currentTimeMillis() < deadline
                    && (line = reader.readLine()) != null) {
                serverRead |= line.matches("\\d+ SR READED\\. \\d+");
                clientRead |= line.matches("\\d+ CR READED\\. \\d+");
            }
            assertTrue(serverRead && clientRead, "both readers read");
        } finally {
            // The child is killed whether or not it has finished, so the test never leaves it
            // running.
            process.destroyForcibly();
        }
    }
}
