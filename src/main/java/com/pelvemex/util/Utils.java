/*
 * Builds one shared Gson configured for the alert model and offers small helpers. The static block
 * registers a case-insensitive enum reader for three alert enum types and a writer that prints
 * Timestamps as ISO-8601 text with microseconds and a colon in the zone. It also registers a
 * hand-written reader that rebuilds Alert objects field by field, and getGson hands out the
 * result. The remaining methods format a seconds count as days, hours and minutes, test
 * case-insensitive membership in an array, and sleep while keeping an interrupt visible.
 */
package com.pelvemex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.alert.policy.Severity;
import com.pelvemex.alertmgmt.alert.policy.ThresholdPropertyValue;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Utils {
    /**
     * Collects the adapters in the static block; gson is created from it once, at the end of that
     * block.
     */
    private static GsonBuilder gsonBuilder;
    private static Gson gson;
    
    /**
     * Formatter for this time format - 2018-08-01T15:55:06.879+0000
     */
    private static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        gsonBuilder = new GsonBuilder();
        // Hierarchy registration also covers subtypes of these types. Only reading is customised,
        // so writing these enums keeps Gson's default output.
        gsonBuilder.registerTypeHierarchyAdapter(Severity.class, new EnumAdapter());
        gsonBuilder.registerTypeHierarchyAdapter(AlertState.class, new EnumAdapter());
        gsonBuilder.registerTypeHierarchyAdapter(ThresholdPropertyValue.ComparisonOperator.class, new EnumAdapter());

        // Define a serializer to format the timestamps
        gsonBuilder.registerTypeHierarchyAdapter(Timestamp.class, new JsonSerializer<Timestamp>() {
            // Worked example: the millisecond text "2018-07-26T21:04:44.545+0530" with getNanos
            // 545352000 gives micro 545352, and the final result is
            // "2018-07-26T21:04:44.545352+05:30".
            public JsonElement serialize(Timestamp timestamp, Type type, JsonSerializationContext context) {
                // Formatted text carries milliseconds and a 5-character zone, e.g.
                // "2018-07-26T21:04:44.545+0530".
                // SimpleDateFormat is not thread-safe, and this Gson is shared by all threads.
                String s;
                synchronized (ISO8601FORMAT) {
                    s = ISO8601FORMAT.format(timestamp);
                }
                
                // The time format doesn't have microsecond by default. Add micro
                int micro = (timestamp.getNanos()) / 1000; // in microsecond
                // Padding to six digits keeps the offsets fixed; for example, nanos 1000 give
                // "000001". The cut at length minus 8 then drops the three millisecond digits but
                // keeps the dot, because the six micro digits already start with the milliseconds,
                // and the last 5 characters are the zone.
                String microString = String.format("%06d", micro);
                
                /* Timestamp format is similar to the below format
                 * "2018-07-26T21:04:44.545" + "352" + "+0530"
                 */
                s = s.substring(0, s.length() - 8) + microString + s.substring(s.length() - 5);

                /* Change to start becomes
                 * "2018-07-26T21:04:44.545" + "352" + "+05:30"
                 */
                s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
                
                return new JsonPrimitive(s);
            }
        });
        
        //Deserializer for 'Alert' objects
        gsonBuilder.registerTypeHierarchyAdapter(Alert.class, new JsonDeserializer<Alert>(){

            @Override
            public Alert deserialize(JsonElement jsonElement, Type type,
                    JsonDeserializationContext context) throws JsonParseException {
 
                // getAsJsonObject throws IllegalStateException when the element is not a JSON
                // object, such as an array or a JSON null.
                JsonObject object = jsonElement.getAsJsonObject();
                Alert alert = null;
                
                if(object != null)
                {
                    // Fields read without a null check are required: when one is absent, get
                    // returns null and the chained getAs call throws NullPointerException.
                    int id = object.get("id").getAsInt();
                    String policyId = object.get("policyId").getAsString();
                    String policyName = object.get("policyName").getAsString();
                    // valueOf here is exact and case-sensitive, unlike EnumAdapter, so
                    // "currentState" must hold the constant name as written.
                    AlertState   currentState = AlertState.valueOf(object.get("currentState").getAsString());
                    // Optional fields fall back to "" for text and 0 for times when their key is
                    // absent.
                    String sourceObject = "";
                    if (object.get("sourceObject") != null)
                        sourceObject = object.get("sourceObject").getAsString();
                    String acknowledgedBy = "";
                    if (object.get("acknowledgedBy") != null)
                        acknowledgedBy = object.get("acknowledgedBy").getAsString();
                    
                    long creationTimeInMs = object.get("creationTimeInMs").getAsLong();
                    long lastModifiedTimeInMs = object.get("lastModifiedTimeInMs").getAsLong();
                    long lastStateChangeTimeInMs = 0;
                    if (object.get("lastStateChangeTimeInMs") != null)
                        lastStateChangeTimeInMs = object.get("lastStateChangeTimeInMs").getAsLong();
                    long lastStateCondMetTimeInMs = 0;
                    if (object.get("lastStateCondMetTimeInMs") != null)
                        lastStateCondMetTimeInMs = object.get("lastStateCondMetTimeInMs").getAsLong();
                    long acknowledgedTs = 0;
                    if (object.get("acknowledgedTs") != null)
                        acknowledgedTs = object.get("acknowledgedTs").getAsLong();
                    
                    boolean notificationForLastStateChange = object.get("notificationForLastStateChange").getAsBoolean();
                    boolean initialDelayTimerStarted = object.get("initialDelayTimerStarted").getAsBoolean();
                    boolean repeatNotificationTimerStarted = object.get("repeatNotificationTimerStarted").getAsBoolean();
                    int repeatNotificationSentCount = object.get("repeatNotificationSentCount").getAsInt();
                    
                    // Use Gson to deserialize list datatypes
                    Type listType = new TypeToken<List<Alert.EventInfo>>(){}.getType();
                    // A fresh plain Gson is used, so the adapters registered above do not apply
                    // inside EventInfo. If a cache key is missing, fromJson receives null and that
                    // list is set to null.
                    List<Alert.EventInfo> triggeredEventInfoList = new Gson().fromJson(object.get("triggeredStateEventInfoCache"), listType);
                    List<Alert.EventInfo> clearedEventInfoList = new Gson().fromJson(object.get("clearedStateEventInfoCache"), listType);

                    alert = new Alert(id, policyId, policyName, sourceObject, currentState, lastStateChangeTimeInMs, 
                            acknowledgedBy, acknowledgedTs);
                    alert.setCreationTimeInMs(creationTimeInMs);
                    alert.setLastModifiedTimeInMs(lastModifiedTimeInMs);
                    alert.setLastStateCondMetTimeInMs(lastStateCondMetTimeInMs);
                    alert.setNotificationForLastStateChange(notificationForLastStateChange);
                    alert.setInitialDelayTimerStarted(initialDelayTimerStarted);
                    alert.setRepeatNotificationTimerStarted(repeatNotificationTimerStarted);
                    alert.setRepeatNotificationSentCount(repeatNotificationSentCount);
                    alert.setTriggeredStateEventInfoCache(triggeredEventInfoList);
                    alert.setClearedStateEventInfoCache(clearedEventInfoList);
                }
                return alert;
            }
        });
        
        gson = gsonBuilder.create();
    }
    
    private static class EnumAdapter implements JsonDeserializer<Enum> {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Enum deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            // The text is upper-cased before lookup, so "warn" is looked up as "WARN". A name with
            // no matching constant throws IllegalArgumentException from Enum.valueOf.
            if (type instanceof Class && ((Class<?>) type).isEnum())
                return Enum.valueOf((Class) type, json.getAsString().toUpperCase());
            // Reached only when the target type is not an enum class, in which case the value read
            // is null.
            return null;
        }
    }

    public static Gson getGson() {
        return gson;
    }
    
    /**
     * Seconds are truncated to whole minutes. Day and hour parts appear only when nonzero, minutes
     * always appear, and each part ends with a space. Example: 90061 gives days 1.04, hours 25.02
     * % 24 = 1.02 and minutes 1501.02 % 60 = 1.02, so the result is "1 day 1 hour 1 minute "; 30
     * gives "0 minutes ".
     */
    public static String convertSecondsToDays(double duration)
    {
        String returnValue = "";
        
        double minutes = duration / 60.0;
        double hours = duration / 3600.0;
        double days = duration / 86400.0;

        int intDays = (int) days;
        int intHours = (int) (hours % 24);
        int intMinutes = (int) (minutes % 60);

        if (intDays == 1)
        {
            returnValue += intDays + " day ";
        } else if (intDays > 1)
        {
            returnValue += intDays + " days ";
        }

        if (intHours == 1)
        {
            returnValue += intHours + " hour ";
        } else if (intHours > 1)
        {
            returnValue += intHours + " hours ";
        }

        // Minutes have no zero branch, so 0 prints as "0 minutes", which keeps the result
        // non-empty for non-negative input.
        if (intMinutes == 1)
        {
            returnValue += intMinutes + " minute ";
        } else
        {
            returnValue += intMinutes + " minutes ";
        }

        return returnValue;
        
    }
    
    /**
     * Each array element is trimmed but givenStr is not, so the element " Foo " matches "foo", yet
     * the element "foo" does not match " foo". A null array gives false, and a null element throws
     * NullPointerException at trim.
     */
    public static boolean contains(final String[] strArray, final String givenStr) {
        
        if (strArray != null) {
            for (final String str : strArray) {
                if (StringUtils.equalsIgnoreCase(str.trim(), givenStr)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * An interrupt ends the sleep early and the call returns normally, with no exception reaching
     * the caller; the thread's interrupt flag stays set.
     */
    public static void sleep(final long ms) {
        try {
            // A negative ms is not caught here; Thread.sleep throws IllegalArgumentException to
            // the caller.
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
            // The interrupt flag is set again, so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }

    }
}
