package com.vmware.stellar.subprocess;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs the functions of a bash script, each in a bash process of its own.
 */
public class SubProcess {

    private String msScriptContent = null;

    /**
     * Reads the script whose functions are run.
     *
     * @param fileLocation
     *            - the path of the script
     * @throws IOException
     *             - if the script can't be read
     */
    public void setScriptContent(String fileLocation) throws IOException {
        msScriptContent = Files.readString(Paths.get(fileLocation));
    }

    /**
     * Runs a function of the script without arguments.
     *
     * @param method
     *            - the function's name
     * @return what the function printed on standard output
     * @throws SubProcessException
     *             - if the function fails or runs past the time-out
     */
    public String executeMethod(String method)
            throws IOException, InterruptedException, SubProcessException {
        return executeMethodWithArgs(method);
    }

    /**
     * Runs a function of the script. The name and the arguments are joined by spaces into the
     * line that calls it, so bash splits and unquotes them as it would on a command line.
     *
     * @param method
     *            - the function's name
     * @param args
     *            - the function's arguments
     * @return what the function printed on standard output
     * @throws SubProcessException
     *             - if the function fails or runs past the time-out
     */
    public String executeMethodWithArgs(String method, String... args)
            throws IOException, InterruptedException, SubProcessException {
        String[] command = Constants.gsCommandTemplate.clone();
        String call = String.join(Constants.gsSpaceSeparator, method,
                String.join(Constants.gsSpaceSeparator, args));
        command[command.length - 1] = String.format(command[command.length - 1],
                msScriptContent + Constants.gsLineSeparator + call);

        File output = File.createTempFile(Constants.gsOutput, null);
        File error = File.createTempFile(Constants.gsError, null);
        try {
            Process process = new ProcessBuilder(command).redirectOutput(output)
                    .redirectError(error).start();
            if (!process.waitFor(Constants.gsSubProcTimeoutValue, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                throw new SubProcessException(String.format(MessageConstants.gsSubProcTimeout,
                        Constants.gsSubProcTimeoutValue));
            }
            if (process.exitValue() != 0) {
                throw new SubProcessException(String.format(MessageConstants.gsSubProcFailed,
                        Files.readString(error.toPath()).trim()));
            }
            return Files.readString(output.toPath()).trim();
        } finally {
            output.delete();
            error.delete();
        }
    }
}
