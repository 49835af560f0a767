/*
 * Holds the fixed text for the 0.11.18 release-notes card: numbered change notes, an acceptance
 * heading and a checklist. sections joins them in display order for the card.
 */
package com.ixrator.card.ui4

object UpdateContentV4 {
    val title = "0.11.18 更新了什么 · 验收清单"
    /**
     * Each element is one display line, so a wrapped note continues in the next element, indented
     * with spaces.
     */
    val updates = listOf(
        "1. 发言人功能回来了，而且不再需要租 GPU。声纹计算搬到了手机上（用的是 14 MB",
        "   的轻量模型），转写继续走云端 MiMo，两条链路彻底分开。",
        "2. 之前从 8 月 10 日起，所有录音的发言人都变成了「未知」——因为云端转写不再返回",
        "   说话人信息。现在手机自己在封段后算出每句话的声纹，上传后由服务端聚类，",
        "   又能分出「发言人 1 / 发言人 2」了。",
        "3. 服务端转写一落库就会自动聚类，不需要你手动点任何东西。",
        "4. 跨会话「认人」建议也接上了新的手机端声纹：同一个人在不同录音里出现时，",
        "   系统会给出合并建议，你确认即可。",
        "5. 说话人分不清时仍然保持「未知」，不会硬猜一个名字给你。",
        "6. 设置页「诊断信息」新增「发言人模型自检」：点一下就能确认这台手机的声纹",
        "   模型是否正常（会显示维度、帧数和归一化长度）。",
        "7. 录音、播放、界面外观与 0.11.17 完全一致；模型只让安装包大了约 14 MB。",
    )
    val acceptanceTitle = "你要验收什么"
    val acceptance = listOf(
        "① 设置页 / 更多页显示版本 0.11.18。",
        "② 设置页 →「诊断信息」→ 点「发言人模型自检」，出现 dim=192 且 norm=1.000000。",
        "③ 新录一段有两个人说话的录音，等转写完成后，详情页能看到不同的发言人（1 / 2）。",
        "④ 同一个人在不同录音里出现时，发言人页能看到合并建议。",
        "⑤ 录音、播放、逐句查看与 0.11.17 一致，没有变慢或卡顿。",
    )

    /** 折叠卡逐条显示的内容：更新说明，然后是验收标题和验收清单。 */
    val sections: List<String> = updates + acceptanceTitle + acceptance
}
