/*
 * Runs an external script as a periodic plugin: each lifecycle hook asks a SubProcess to run the
 * script method of the same name and logs what it returns. On execute, database credentials are
 * read from a properties file once and cached, the password is wrapped in gsSingleQuote, and both
 * are passed to the script's execute method. Non-empty script output must be a JSON object with a
 * publish-data array, and each element becomes a posted message tagged with the configured source.
 * setSource must be called before execute, or execute throws.
 */
package com.vmware.stellar.subprocess;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.common.ScriptPluginUtils;
import com.vmware.stellar.plugin.Periodic;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeriodicScriptPlugin extends Periodic {

    /**
     * Source tagged onto every published message; execute refuses to run while it is null.
     */
    private String msSource = null;
    /**
     * Cached credentials; execute rereads the file on each call until both are non-null.
     */
    private String mDBUser = null;
    private String mDBPassword = null;
    private SubProcess moSubProcess = new SubProcess();
    private JsonParser moJsonParser = new JsonParser();

    private static Log mLogger = LogFactory.getLog(SubProcess.class);

    /**
     * Loads the script content from the given location; every later method call runs against that
     * script.
     */
    public void setScript(String fileLocation)
            throws IOException, SubProcessException {
        moSubProcess.setScriptContent(fileLocation);
    }

    public void setSource(String source) {
        msSource = source;
    }

    public void register() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.REGISTER.value()));
    }

    public void unregister() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.UNREGISTER.value()));
    }

    public void cleanup() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.CLEANUP.value()));
    }

    /**
     * Always reports a successful start; the script's output is only logged, never checked.
     */
    public boolean onStart() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.ONSTART.value()));
        return true;
    }

    public void onStop() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.ONSTOP.value()));
    }

    public void execute() throws Exception {
        if ((mDBUser == null) || (mDBPassword == null)) {
            Properties prop = new Properties();
            try (FileReader reader = new FileReader(Constants.gsDBPropertyFilePath)) {
                prop.load(reader);
            }
            mDBUser = prop.getProperty(Constants.gsDbPropUserName);
            mDBPassword = prop.getProperty(Constants.gsDatabasePassword);
            // A missing entry ends this run without an exception, so the next execute retries the
            // file.
            if((mDBUser == null) || (mDBPassword == null)) {
                mLogger.error("file /etc/vmware-vpx/vcdb.properties contains invalid username/pwd entries");
                return;
            }
            // This runs only on the call that first loads both values, so the password is never
            // quoted twice, e.g. abc is passed as abc wrapped in gsSingleQuote on each side.
            mDBPassword = Constants.gsSingleQuote + mDBPassword + Constants.gsSingleQuote;
        }

        if (msSource != null) {
            String scriptOutput = moSubProcess.executeMethodWithArgs(Enums.EnumScriptPluginMethods.EXECUTE.value(),
                    mDBUser, mDBPassword);
            try {
                // Null or empty output means there is nothing to publish and is not treated as an
                // error.
                if ( (scriptOutput != null) && (!scriptOutput.isEmpty()) ) {
                    publish(scriptOutput);
                }
            } catch (Exception e) {
                mLogger.error(MessageConstants.gsInvalidJson);
                throw e;
            }
        } else {
            throw new SubProcessException(MessageConstants.gsSourceNotSet);
        }
    }

    /**
     * Accepts only a JSON object holding the publish-data key; any other JSON value, or a missing
     * key, raises JsonFormatException.
     */
    private void publish(String scriptOutput) throws JsonFormatException {
        if (moJsonParser.parse(scriptOutput).isJsonObject()) {
            JsonObject scriptOutputInJson = moJsonParser.parse(scriptOutput).getAsJsonObject();

            if (scriptOutputInJson.has(Constants.gsPublishData)) {
                JsonArray publishData = scriptOutputInJson.getAsJsonArray(Constants.gsPublishData);
                // An array of three entries gives three postMessage calls, at indexes 0, 1 and 2,
                // all with the same source.
                for (int index = 0; index < publishData.size(); ++index) {
                    postMessage(ScriptPluginUtils.extractMessage(index, publishData, msSource));
                }
            } else {
                throw new JsonFormatException(String.format(
                        MessageConstants.gsImproperJsonFormat, Constants.gsPublishData));
            }
        } else {
            throw new JsonFormatException(MessageConstants.gsInvalidJson);
        }
    }

    public void deflate() throws Exception {
      mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.DEFLATE.value()));
    }
}
