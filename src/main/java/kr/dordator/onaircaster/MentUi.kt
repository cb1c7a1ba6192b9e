package kr.dordator.onaircaster

/** (작성 중) */
class MentUi(private val a: MainActivity) {
    fun tick() {}
    fun onLive(live: Boolean) {}
}
