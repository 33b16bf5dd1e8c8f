package com.milera.iasnative.entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card layout: the "cardCode" text of the card server's data.
 */
public class CardCode {
    public JSONObject cardInfo;
    public StudentIDInfo studentIDInfo;
    public List<Choice> choices = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();

    public CardCode(JSONObject cardData) throws JSONException, IOException {
        String text = cardData.getString("cardCode");
        cardInfo = new JSONObject(text).getJSONObject("card");
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonNode code = mapper.readTree(text);
        if (code.has("studentIDInfo")) {
            studentIDInfo = mapper.readValue(code.get("studentIDInfo"), StudentIDInfo.class);
        }
        if (code.has("choices")) {
            choices = mapper.readValue(code.get("choices"), new TypeReference<List<Choice>>() { });
        }
        if (code.has("topics")) {
            topics = mapper.readValue(code.get("topics"), new TypeReference<List<Topic>>() { });
        }
    }
}
