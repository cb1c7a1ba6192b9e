/*
 * Keeps the server profiles and the selected profile id in the "profiles" preferences file. The
 * list is one JSON array under "list", rewritten whole on every change with apply(); reads parse
 * it again each time, so every ProfileStore on the same context sees the same data.
 */
package kr.dordator.onaircaster

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 방송국(서버 프로필) 목록 + 현재 선택 저장소. */
class ProfileStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun all(): List<Profile> = load()

    fun currentId(): String? = prefs.getString("current", null)

    /** 현재 선택된 프로필 (없거나 지워졌으면 null) */
    fun current(): Profile? = currentId()?.let { id -> all().firstOrNull { it.id == id } }

    /** 같은 id가 있으면 교체, 없으면 끝에 추가 */
    fun save(p: Profile) {
        val list = load().toMutableList()
        val i = list.indexOfFirst { it.id == p.id }
        if (i >= 0) list[i] = p else list.add(p)
        prefs.edit().putString("list", toJson(list)).apply()
    }

    fun setCurrent(id: String) { prefs.edit().putString("current", id).apply() }

    /** 삭제 — 현재 선택이던 프로필이면 선택도 해제 */
    fun remove(id: String) {
        val e = prefs.edit().putString("list", toJson(load().filter { it.id != id }))
        if (currentId() == id) e.remove("current")
        e.apply()
    }

    private fun toJson(list: List<Profile>): String {
        val arr = JSONArray()
        for (p in list) arr.put(JSONObject()
            .put("id", p.id).put("name", p.name).put("host", p.host).put("port", p.port)
            .put("password", p.password).put("station", p.station).put("genre", p.genre)
            .put("url", p.url).put("bitrate", p.bitrate).put("sendPort", p.sendPort))
        return arr.toString()
    }

    private fun load(): List<Profile> {
        val out = ArrayList<Profile>()
        try {
            val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // 깨진 항목 하나는 건너뛰고 나머지는 살림
                try {
                    out.add(Profile(o.getString("id"), o.getString("name"), o.getString("host"), o.getInt("port"),
                        o.optString("password", ""), o.optString("station", ""), o.optString("genre", ""),
                        o.optString("url", ""), o.optInt("bitrate", 128), o.optInt("sendPort", 0)))
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        return out
    }
}
