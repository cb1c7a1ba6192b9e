/*
 * Runs backup and restore through dialogs and the system document picker, and leaves the
 * encryption to ProfileBackup. Backup checks the password and keeps it in pendingPass. It then
 * opens the save picker, whose result calls doExport; doExport writes the text and clears the
 * password. Restore opens the file picker and asks for the password in askRestorePass. doRestore
 * then decrypts the file, saves every profile to store and reports the count through onRestored.
 */
package kr.dordator.onaircaster

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * 프로필 백업/복원 UI 묶음. 암호(PBKDF2+AES-GCM) 자체는 ProfileBackup.
 *
 * 동작 요약:
 * - 백업: 비밀번호 2회 확인 → SAF 저장기(CreateDocument) → 비밀번호로 암호화해 txt 기록.
 * - 복원: SAF 파일 선택(OpenDocument) → 비밀번호 입력 → 복원된 프로필을 모두 store에 저장.
 *         비밀번호 틀리면 토스트.
 *
 * 복원 후엔 onRestored(복원된 개수) 콜백으로 호출 측에 알림.
 */
class ProfileBackupUi(
    private val act: AppCompatActivity,
    private val store: ProfileStore,
    private val onRestored: (Int) -> Unit
) {
    // 내보낼 비밀번호를 콜백 사이로 들고 감(백업→저장기 결과→콜백에서 사용). 저장기가 열린 사이 화면이
    // 다시 만들어져도 결과를 받는 새 화면이 이어받도록 저장 상태에 둔다.
    private var pendingPass: String = act.savedStateRegistry.consumeRestoredStateForKey("pendingPass")?.getString("pass") ?: ""

    init { act.savedStateRegistry.registerSavedStateProvider("pendingPass") { Bundle().apply { putString("pass", pendingPass) } } }

    // result 콜백은 onCreate/init 시점에 한 번 등록해야 함
    private val createLauncher = act.registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) doExport(uri)
    }
    private val openLauncher = act.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) askRestorePass(uri)
    }

    // ── 백업 ──────────────────────────────────────────
    fun backup() {
        // With no profiles there is nothing to encrypt, so no dialog is shown.
        if (store.all().isEmpty()) { toast("백업할 방송국이 없습니다"); return }
        val e1 = passField("백업 암호")
        val e2 = passField("암호 확인")
        AlertDialog.Builder(act)
            .setTitle("백업 저장")
            .setMessage("복원할 때 필요한 암호를 정하세요. 잊으면 복원할 수 없습니다.")
            .setView(boxOf(e1, e2))
            .setPositiveButton("저장") { _, _ ->
                val a = e1.text.toString(); val b = e2.text.toString()
                // Returning here skips the save. The dialog still closes on the button press, so
                // the user has to start the backup again.
                if (a.length < 4) { toast("암호는 4자 이상 입력하세요"); return@setPositiveButton }
                if (a != b) { toast("암호가 서로 다릅니다"); return@setPositiveButton }
                // The password is held until the save picker answers, because the launcher
                // callback receives only the Uri.
                pendingPass = a
                createLauncher.launch("onair_backup.txt")
            }
            .setNegativeButton("취소", null)
            .showThemed()
    }

    private fun doExport(uri: Uri) {
        try {
            val list = store.all()
            // The list and current id are read when the file is written, not when the dialog was
            // confirmed.
            val text = ProfileBackup.export(list, store.currentId(), pendingPass)
            act.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            toast("백업 완료 (${list.size}개)")
        } catch (e: Exception) {
            toast("백업 저장에 실패했습니다")
        }
        // The password is cleared after both success and failure, so it is not kept past this
        // export.
        pendingPass = ""
    }

    // ── 복원 ──────────────────────────────────────────
    fun restore() { openLauncher.launch(arrayOf("*/*")) }   // txt 등 모든 문서(ONAIR 백업 파일) 선택

    private fun askRestorePass(uri: Uri) {
        val e = passField("백업 암호")
        AlertDialog.Builder(act)
            .setTitle("📂 불러오기")
            .setMessage("같은 방송국은 덮어쓰고, 없는 방송국은 추가합니다.")
            .setView(boxOf(e))
            .setPositiveButton("불러오기") { _, _ -> doRestore(uri, e.text.toString()) }
            .setNegativeButton("취소", null)
            .showThemed()
    }

    private fun doRestore(uri: Uri, pass: String) {
        // A read failure or a null stream gives null text. That leads to the same message as a
        // wrong password.
        val text = try { act.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } } catch (e: Exception) { null }
        val res = text?.let { ProfileBackup.import(it, pass) }
        if (res == null) { toast("암호가 틀리거나 백업 파일이 아닙니다"); return }
        // An empty list is refused before anything is saved, so store is left unchanged.
        if (res.list.isEmpty()) { toast("백업 파일에 방송국이 없습니다"); return }

        // 복원된 프로필을 모두 저장
        for (p in res.list) store.save(p)

        // 현재 선택이 아직 없으면 복원된 것 중에서 고름(기존 사용자 선택은 건드리지 않음)
        if (store.currentId() == null) {
            // Example: if the backup's cur is "b" and "b" is in the list, "b" is picked. If cur is
            // null or not in the list, the first restored id is picked.
            val pick = res.curId?.takeIf { id -> res.list.any { it.id == id } } ?: res.list.firstOrNull()?.id
            if (pick != null) store.setCurrent(pick)
        }
        // Reports the number of restored profiles, not the total held in store.
        onRestored(res.list.size)
    }

    // ── 헬퍼 ──────────────────────────────────────────
    private fun toast(msg: String) = Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels with truncation: at density 2.75, dp(20) gives 55 and dp(8) gives 22.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()
    // 암호 입력 칸: 비밀번호 마스킹
    private fun passField(hint: String) = EditText(act).apply {
        this.hint = hint; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    // 가로 여백이 있는 세로 컨테이너에 칸들을 담아 다이얼로그 뷰로
    private fun boxOf(vararg v: View) = LinearLayout(act).apply {
        // The bottom padding is zero; the two sides use 20 dp and the top uses 8 dp.
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
        v.forEach { addView(it) }
    }
}
