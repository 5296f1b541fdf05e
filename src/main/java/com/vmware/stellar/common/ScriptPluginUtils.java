package com.vmware.stellar.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.stellar.subprocess.JsonFormatException;

/**
 * Helpers for turning a script's output into plugin messages.
 */
public class ScriptPluginUtils {

    /**
     * Builds the message for one element of a script's publishData array.
     *
     * @param index
     *            - the element's position in publishData
     * @param publishData
     *            - the array that the script printed
     * @param source
     *            - the plugin's source, put before the element's topic
     * @return the element, with its topic given as "source.topic"
     * @throws JsonFormatException
     *             - if the element is not a JSON object with a topic
     */
    public static JsonObject extractMessage(int index, JsonArray publishData, String source)
            throws JsonFormatException {
        JsonElement element = publishData.get(index);
        if (!element.isJsonObject() || !element.getAsJsonObject().has(Constants.topic)) {
            throw new JsonFormatException(String.format(
                    MessageConstants.gsImproperJsonFormat, Constants.topic));
        }
        JsonObject message = element.getAsJsonObject();
        message.addProperty(Constants.topic, String.format(Constants.sourceDotTopic, source,
                message.get(Constants.topic).getAsString()));
        return message;
    }
}
