/*
 * Coroutine body that produces the program list for one channel and sends it, with the requested
 * channel id, as "onEpgChannel". It first loads the EpgCache and uses the cache whenever it
 * already holds entries for the id and name. Otherwise it calls the Xtream action
 * "get_simple_data_table" for that stream_id and parses "epg_listings" into EpgEntry objects. It
 * merges those entries into the cache under its lock and reads the JSON back from the cache. A
 * failed request, an unparsable reply, a missing list or a list with no usable entries each end in
 * "[]".
 */
package app.web.tasks;

import app.epg.EpgCache;
import app.epg.EpgEntry;

import com.ixtavan.tv.web.WebBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Carrega a grade de um canal (cache local ou servidor) e a envia em "onEpgChannel".
public final class EpgLoadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final WebBridge bridge;
    public final String channelId;
    public final String channelName;

    public EpgLoadCoroutine(WebBridge bridge, String channelId, String channelName, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Builds a fresh instance through create and runs it at once; scope is used only for the cast.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        ((EpgLoadCoroutine) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        // create copies the id and name into a new instance bound to the given completion.
        return new EpgLoadCoroutine(bridge, channelId, channelName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        EpgCache epg = bridge.epg;
        String id = channelId;
        String channelName = this.channelName;
        // getClass() throws if the cache is null. The two checks below throw if the id or name is
        // null, so none of the lookups run with null inputs.
        epg.getClass();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channelName, "name");
        // The cache is loaded before findPrograms so that the lookup runs against loaded data.
        epg.ensureLoaded();
        // The server is skipped whenever the cache has entries. The reply is then built by
        // getProgramsJson, not from the list found here.
        List<EpgEntry> local = epg.findPrograms(id, channelName, "");
        String programsJson;
        if (!local.isEmpty()) {
            programsJson = epg.getProgramsJson(id, channelName);
        } else {
            Object response;
            try {
                // Every Throwable from the request, cancellation included, is wrapped as a
                // Result.Failure rather than propagating.
                response = bridge.xtream.callAction("get_simple_data_table", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("stream_id", id)));
            } catch (Throwable t) {
                response = kotlin.ResultKt.createFailure(t);
            }
            // Only a String response is parsed. A failed request leaves json null, and the
            // channel then gets "[]".
            String json = response instanceof kotlin.Result.Failure ? null : (String) response;
            if (json != null) {
                Object fromJson;
                try {
                    fromJson = new JSONObject(json);
                } catch (Throwable t) {
                    fromJson = kotlin.ResultKt.createFailure(t);
                }
                // JSONObject parse errors are caught; when the outcome is a failure, root is null
                // and the channel gets "[]".
                JSONObject root = fromJson instanceof kotlin.Result.Failure ? null : (JSONObject) fromJson;
                if (root != null) {
                    // optJSONArray gives null when the key is absent or holds something other than
                    // an array, and that leads to "[]".
                    JSONArray listings = root.optJSONArray("epg_listings");
                    if (listings != null) {
                        ArrayList<EpgEntry> fresh = new ArrayList<>();
                        int length = listings.length();
                        for (int index = 0; index < length; index++) {
                            // Elements that are not JSON objects are skipped without stopping the
                            // loop.
                            JSONObject program = listings.optJSONObject(index);
                            if (program != null) {
                                // The start comes from start_timestamp when that parses as a
                                // number. Otherwise the "start" string is parsed with
                                // parseXmltvTime, and an entry with neither is skipped entirely.
                                String startTs = program.optString("start_timestamp");
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(startTs, "optString(...)");
                                Long parseTimestamp = kotlin.text.StringsKt.toLongOrNull(startTs);
                                if (parseTimestamp == null) {
                                    parseTimestamp = EpgCache.parseXmltvTime(program.optString("start"));
                                    if (parseTimestamp == null) {
                                        continue;
                                    }
                                }
                                long startSec = parseTimestamp;
                                // The stop follows the same order: stop_timestamp first, then
                                // "end". For example, start_timestamp "1000" with neither stop
                                // field gives stopSec 2800.
                                String stopTs = program.optString("stop_timestamp");
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(stopTs, "optString(...)");
                                Long parseTimestamp2 = kotlin.text.StringsKt.toLongOrNull(stopTs);
                                long stopSec;
                                if (parseTimestamp2 == null) {
                                    parseTimestamp2 = EpgCache.parseXmltvTime(program.optString("end"));
                                    // Sem fim conhecido: assume 30 minutos.
                                    stopSec = parseTimestamp2 == null ? startSec + 1800 : parseTimestamp2;
                                } else {
                                    stopSec = parseTimestamp2;
                                }
                                String title = program.optString("title");
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                                // The title and description are Base64-decoded. When the decoded
                                // title is blank, the placeholder "Programa" is used.
                                String decodeBase64 = EpgCache.decodeBase64(title);
                                if (kotlin.text.StringsKt.isBlank(decodeBase64)) {
                                    decodeBase64 = "Programa";
                                }
                                String description = program.optString("description");
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(description, "optString(...)");
                                // The description is decoded the same way but has no placeholder,
                                // so it may stay blank.
                                String desc = EpgCache.decodeBase64(description);
                                fresh.add(new EpgEntry(decodeBase64, desc, startSec, stopSec));
                            }
                        }
                        // When no element yielded an entry, the cache is left unchanged.
                        if (!fresh.isEmpty()) {
                            // The lock is held for the whole merge, so the program list,
                            // channelNames and idByNormalizedName are all updated inside one
                            // critical section.
                            synchronized (epg.lock) {
                                HashMap<String, List<EpgEntry>> hashMap = epg.programsByChannel;
                                // The channel's list is created and stored on first use, so later
                                // merges for the same id append to that same list.
                                List<EpgEntry> arrayList = hashMap.get(id);
                                if (arrayList == null) {
                                    arrayList = new ArrayList<>();
                                    hashMap.put(id, arrayList);
                                }
                                List<EpgEntry> list = arrayList;
                                // Acrescenta só os programas que ainda não existem (mesmo início e título).
                            nextEntry:
                                for (EpgEntry candidate : fresh) {
                                    // Each candidate is compared against the list as it grows,
                                    // including candidates added earlier in this loop, so
                                    // duplicates within one reply are dropped too. For example,
                                    // two listings both starting at 1000 and titled "News" yield a
                                    // single entry.
                                    if (!list.isEmpty()) {
                                        for (EpgEntry existing : list) {
                                            if (existing.start == candidate.start && kotlin.jvm.internal.Intrinsics.areEqual(existing.title, candidate.title)) {
                                                continue nextEntry;
                                            }
                                        }
                                    }
                                    list.add(candidate);
                                }
                                // SortComparator kind 2 orders entries by start, earliest first,
                                // so the stored list stays chronological after the append.
                                if (list.size() > 1) {
                                    kotlin.collections.CollectionsKt.sortWith(list, new SortComparator(2));
                                }
                                // The name is recorded only when it is not blank. The
                                // index maps the normalizeName form of the name back to the id.
                                if (!kotlin.text.StringsKt.isBlank(channelName)) {
                                    epg.channelNames.put(id, channelName);
                                    epg.idByNormalizedName.put(EpgCache.normalizeName(channelName), id);
                                }
                            }
                            // Both the local path and the server path read their reply through
                            // getProgramsJson, so the JSON they produce has the same form.
                            programsJson = epg.getProgramsJson(id, channelName);
                        } else {
                            programsJson = "[]";
                        }
                    } else {
                        programsJson = "[]";
                    }
                } else {
                    programsJson = "[]";
                }
            } else {
                programsJson = "[]";
            }
        }
        // By this point programsJson is set on every path, so the web side receives a list for the
        // requested id even when nothing usable came back.
        this.bridge.engine.dispatch("onEpgChannel", this.channelId, programsJson);
        return kotlin.Unit.INSTANCE;
    }
}
