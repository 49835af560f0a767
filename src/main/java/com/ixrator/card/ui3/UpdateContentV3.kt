/*
 * Holds the fixed text for a release-notes card: a title, numbered update lines, and a heading
 * with its numbered acceptance checklist.
 */
package com.ixrator.card.ui3

internal object UpdateContentV3 {
    /**
     * Every value is a constant string, so changing the shown notes means editing these literals.
     */
    val title = "0.11.10 更新了什么 · 验收清单"

    val updates = listOf(
        "1. 录音面板配色统一到新设计系统：计时、暂停/继续、手动/停止不再混用旧配色。",
        "2. 底部录音按钮统一新配色：空闲时红底白字，录音中变白底红圈，与原型一致。",
        "3. VAD 人声圆环统一新红色，扩散动环与人声强度弧线保持同步。",
        "4. 录音面板小按钮底色统一：普通按钮浅灰、停止按钮浅红。",
        "5. 主界面、更多、设置三处版本号统一为 0.11.10。",
        "6. 首页更新说明卡片更新为本版内容，可展开查看。",
        "7. 底层录音、转写、上传逻辑保持不变，本次只做界面配色收尾。"
    )

    val acceptanceTitle = "你要验收什么"

    val acceptance = listOf(
        "① 开始录音后，录音面板是否正常显示、配色是否统一不刺眼。",
        "② 暂停/继续、手动/停止按钮是否都能正常操作。",
        "③ 底部录音按钮空闲态是否为红底白字、录音中是否为白底红圈。",
        "④ 录音时 VAD 圆环是否随人声强度变化。",
        "⑤ 首页、更多、设置三处版本号是否都是 0.11.10。",
        "⑥ 首页更新说明是否可展开、内容是否为本版。",
        "⑦ 原有转写、播放、详情、设置功能是否不受影响。"
    )
}
