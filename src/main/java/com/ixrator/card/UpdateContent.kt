/*
 * Static Chinese-language text for an in-app what's-new screen. It holds a title with numbered
 * feature changes, and a second title with the items the user is asked to check.
 */
package com.ixrator.card

object UpdateContent {
    val title = "0.11.4 更新了什么"

    val updates = listOf(
        "1. 主界面只保留总结、搜索、录音列表和一行状态条",
        "2. 播放改为悬浮小窗，可调 0.5–3 倍速、暂停、快进快退",
        "3. VAD、转写间隔等高级参数全部收进设置，并加了注释",
        "4. 发言人档案独立成页：可查看每人说过的话、起名、合并、锁定",
        "5. AI 整理升级：待办 / 日程 / 决定 / 问题 / 想法 / 日记素材，可确认、修改、忽略",
        "6. 修订历史支持对比模式，改过的句子会标“已改”",
        "7. 支持导出 txt、句子复制、本段搜索、日期范围搜索",
    )

    val acceptanceTitle = "你要验收什么"

    /**
     * These items use circled numerals rather than the plain "1." style of the list above.
     */
    val acceptance = listOf(
        "① 首页滑动是否流畅、状态条信息是否准确",
        "② 播放小窗：暂停、倍速、快进快退是否顺手",
        "③ 发言人档案：点人查看句子、起名、合并是否正常",
        "④ AI 整理：确认 / 修改 / 忽略、整理本段是否正常",
        "⑤ 搜索：首页日期范围、详情内搜索、跳转定位是否正常",
        "⑥ 设置：配对、睡眠时间、存储信息是否齐全",
        "⑦ 有没有卡顿、有没有直接显示 JSON 源码的地方",
    )
}
