/*
 * Holds the fixed text for the settings page's "what's new" section. It has a title with numbered
 * update lines, then a second title with a numbered checklist for the user to verify. All values
 * are read-only and set once when the object is first used.
 */
package com.ixrator.card.ui2

/**
 * 设置页「更新说明」的内容。
 * 写的是用户能看懂的话，不写开发术语；大白话。
 */
object UpdateContentV2 {
    /**
     * The version number is written into this string by hand, so it must be edited for each
     * release.
     */
    val title = "0.11.7 更新了什么"

    /** 用一句大白话写给用户看的「这一版更新了什么」。 */
    val updates: List<String> = listOf(
        "1. 播放小窗新增进度条：显示当前播到哪、录音总共多长，还能直接拖动进度条跳转。",
        "2. 播放小窗新增快捷倍速：0.5× / 1× / 1.5× / 2× / 3× 一键切换，选中的会高亮；滑动条保留，可以微调。",
        "3. 播放小窗展开面板按设计稿排顺序：进度条在最上面，控制按钮在中间，倍速在下面。",
        "4. 设置页「更新说明」改成点一下就能展开/收起（之前点了没反应）。",
        "5. 设置页版本号统一为 0.11.7，和首页、更多页一致。",
        "6. 首页滑到底部的提示换成设计稿样式「— 已经到底啦 —」。",
        "7. 对照设计稿把能本地完成的差异都补上了；剩下的（配对码展示、列表分割线样式、AI 条目彩色标签）等后续版本处理。"
    )

    // 验收清单
    val acceptanceTitle = "你要验收什么"

    val acceptance: List<String> = listOf(
        "① 播放小窗展开后有没有进度条，当前时间和总时长对不对，拖动能不能跳转。",
        "② 快捷倍速按钮点一下有没有生效，选中的按钮是不是蓝色高亮。",
        "③ 暂停状态下拖动进度条，跳转后是不是仍然保持暂停。",
        "④ 设置页「更新说明」点击能不能展开和收起，内容对不对。",
        "⑤ 设置页、首页、更多页的版本号是不是都是 0.11.7。",
        "⑥ 首页滑到底是不是显示「— 已经到底啦 —」。",
        "⑦ 这一版有没有新的报错、卡顿或闪退。"
    )
}
