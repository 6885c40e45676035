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
public final class EpgLoadCoroutine extends e1.h_2 implements k1.p_2 {
    public final WebBridge bridge;
    public final String channelId;
    public final String channelName;

    public EpgLoadCoroutine(WebBridge bridge, String channelId, String channelName, c1.d_2 continuation) {
        super(2, continuation);
        this.bridge = bridge;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Builds a fresh instance through g and runs it at once; scope is used only for the cast.
     */
    @Override
    public final Object f(Object scope, Object continuation) {
        ((EpgLoadCoroutine) g((t1.u_2) scope, (c1.d_2) continuation)).j(Y0.i_2.a);
        return Y0.i_2.a;
    }

    @Override
    public final c1.d_2 g(Object value, c1.d_2 completion) {
        return new EpgLoadCoroutine(bridge, channelId, channelName, completion);
    }

    @Override
    public final Object j(Object result) {
        r0.f.g0(result);
        EpgCache epg = bridge.epg;
        String id = channelId;
        String channelName = this.channelName;
        epg.getClass();
        l1.h_2.e("id", id);
        l1.h_2.e("name", channelName);
        // The local cache is read first; the server is asked only when the cache holds no programs
        // for this id and name.
        epg.ensureLoaded();
        List<EpgEntry> local = epg.findPrograms(id, channelName, "");
        String programsJson;
        if (!local.isEmpty()) {
            programsJson = epg.getProgramsJson(id, channelName);
        } else {
            Object response;
            try {
                response = epg.settings.request("get_simple_data_table", Z0.w_2.m0(new Y0.c_2("stream_id", id)));
            } catch (Throwable t) {
                response = r0.f.B(t);
            }
            // Only a String response is parsed. A Y0.d_2 response leaves json null, and the
            // channel then gets "[]".
            String json = response instanceof Y0.d_2 ? null : (String) response;
            if (json != null) {
                Object fromJson;
                try {
                    fromJson = new JSONObject(json);
                } catch (Throwable t) {
                    fromJson = r0.f.B(t);
                }
                // JSONObject parse errors are caught; when the outcome is a Y0.d_2, root is null
                // and the channel gets "[]".
                JSONObject root = fromJson instanceof Y0.d_2 ? null : (JSONObject) fromJson;
                if (root != null) {
                    JSONArray listings = root.optJSONArray("epg_listings");
                    if (listings != null) {
                        ArrayList<EpgEntry> fresh = new ArrayList<>();
                        int length = listings.length();
                        for (int index = 0; index < length; index++) {
                            JSONObject program = listings.optJSONObject(index);
                            if (program != null) {
                                String startTs = program.optString("start_timestamp");
                                l1.h_2.d("optString(...)", startTs);
                                // start_timestamp is tried before start; a program with neither
                                // one parseable is skipped, not stored.
                                Long parseTimestamp = s1.m_2.J(startTs);
                                if (parseTimestamp == null) {
                                    parseTimestamp = r0.f.T(program.optString("start"));
                                    if (parseTimestamp == null) {
                                        continue;
                                    }
                                }
                                // With no end value, the stop time is start plus 1800. For
                                // example, a start of 1000 gives a stop of 2800.
                                long startSec = parseTimestamp;
                                String stopTs = program.optString("stop_timestamp");
                                l1.h_2.d("optString(...)", stopTs);
                                Long parseTimestamp2 = s1.m_2.J(stopTs);
                                long stopSec;
                                if (parseTimestamp2 == null) {
                                    parseTimestamp2 = r0.f.T(program.optString("end"));
                                    // Sem fim conhecido: assume 30 minutos.
                                    stopSec = parseTimestamp2 == null ? startSec + 1800 : parseTimestamp2;
                                } else {
                                    stopSec = parseTimestamp2;
                                }
                                String title = program.optString("title");
                                l1.h_2.d("optString(...)", title);
                                // The title and description are Base64-decoded. When s1.f.V holds
                                // for the decoded title, the placeholder "Programa" is used.
                                String decodeBase64 = EpgCache.decodeBase64(title);
                                if (s1.f.V(decodeBase64)) {
                                    decodeBase64 = "Programa";
                                }
                                String description = program.optString("description");
                                l1.h_2.d("optString(...)", description);
                                String desc = EpgCache.decodeBase64(description);
                                fresh.add(new EpgEntry(decodeBase64, desc, startSec, stopSec));
                            }
                        }
                        if (!fresh.isEmpty()) {
                            // All changes to the program map, the channel names and the name index
                            // are made under epg.lock.
                            synchronized (epg.lock) {
                                HashMap<String, List<EpgEntry>> hashMap = epg.programsByChannel;
                                List<EpgEntry> arrayList = hashMap.get(id);
                                // A channel with no list yet gets an empty one in the map before
                                // merging.
                                if (arrayList == null) {
                                    arrayList = new ArrayList<>();
                                    hashMap.put(id, arrayList);
                                }
                                List<EpgEntry> list = arrayList;
                                // Acrescenta só os programas que ainda não existem (mesmo início e título).
                            nextEntry:
                                for (EpgEntry candidate : fresh) {
                                    // Because list grows as candidates are added, duplicates
                                    // inside the same batch are also dropped; the linear scan
                                    // makes n new entries against m stored cost about n·m
                                    // comparisons.
                                    if (!list.isEmpty()) {
                                        for (EpgEntry existing : list) {
                                            if (existing.start == candidate.start && l1.h_2.a(existing.title, candidate.title)) {
                                                continue nextEntry;
                                            }
                                        }
                                    }
                                    list.add(candidate);
                                }
                                // Appended entries can break start order, so the list is sorted
                                // again; size 0 or 1 needs no sort.
                                if (list.size() > 1) {
                                    Z0.o_2.L(list, new SortComparator(2));
                                }
                                // The name is recorded only when s1.f.V does not hold for it. The
                                // index maps the r0.f.P form of the name back to the id.
                                if (!s1.f.V(channelName)) {
                                    epg.channelNames.put(id, channelName);
                                    epg.idByNormalizedName.put(r0.f.P(channelName), id);
                                }
                            }
                            // The JSON is built after the lock is released, from the merged cache
                            // rather than from fresh alone.
                            programsJson = epg.getProgramsJson(id, channelName);
                        } else {
                            // No listings, bad JSON and no response each still answer with "[]"
                            // instead of skipping the dispatch.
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
        // The channel id is sent with the programs so the page can match the reply to its request.
        this.bridge.engine.dispatch("onEpgChannel", this.channelId, programsJson);
        return Y0.i_2.a;
    }
}
