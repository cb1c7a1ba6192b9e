package kr.dordator.onaircaster

/** (작성 중) */
class StationsUi(private val a: MainActivity) {
    fun tick() {}
    fun onLive(live: Boolean) {}
}
