/*
 * Shows a quote with its source in home-screen widgets and swaps it for a random one when the
 * quote or source text is tapped. System-driven updates go through onUpdate and redraw each widget
 * with the quote at the stored index. A tap sends a broadcast back to this provider, and onReceive
 * sends it down the same drawing path with a forced refresh. All widget instances share one index
 * kept in SharedPreferences, so the shown quote survives process restarts. Refreshing one widget
 * changes that shared index but redraws only the tapped widget; the others show the new quote at
 * their next update.
 */
package com.example.kbattery

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import kotlin.random.Random

/**
 * 每日一句小组件
 * 点击刷新获取随机金句
 */
class DailyQuoteWidget : AppWidgetProvider() {

    /**
     * super.onReceive must run first because it dispatches the standard widget broadcasts to
     * onUpdate and the other callbacks; the refresh action is not one of them, so it is handled
     * here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == ACTION_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The ids come from the extra put on the click intent, which holds only the tapped
            // widget's id; a refresh broadcast without that extra is ignored.
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, true)
                }
            }
        }
    }

    /**
     * Called with the ids the system wants updated; it keeps the stored quote instead of picking a
     * new one, so a routine update does not change what the user sees.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, false)
        }
    }

    /**
     * Builds the complete RemoteViews for one widget every time, because updateAppWidget replaces
     * the previous views rather than merging with them.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        forceRefresh: Boolean
    ) {
        // 获取当前或刷新后的句子
        val quote = if (forceRefresh) {
            // A tap picks a random index and saves it, so later routine updates keep showing this
            // same quote.
            getRandomQuote(context)
        } else {
            // Re-reads the saved index; with nothing saved yet it is 0, the first entry of the
            // list.
            getCurrentQuote(context)
        }

        // 创建 RemoteViews，使用 Widget 布局
        val views = RemoteViews(context.packageName, R.layout.widget_daily_quote)
        
        // 设置句子
        views.setTextViewText(R.id.widget_quote_text, quote.text)
        views.setTextViewText(R.id.widget_author_text, "——${quote.author}")

        // 设置点击刷新
        val refreshIntent = Intent(context, DailyQuoteWidget::class.java)
        // The action that onReceive answers with a new quote.
        refreshIntent.action = ACTION_REFRESH
        // Only this widget's id is carried, so a tap refreshes just the tapped instance.
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        
        // The widget id is the request code because PendingIntents that differ only in extras
        // count as the same one; with a shared code, FLAG_UPDATE_CURRENT would overwrite the
        // extras and every widget's tap would carry the id of the last widget drawn.
        // FLAG_IMMUTABLE is set because newer platform versions require the mutability to be
        // stated explicitly.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Both text views get the same PendingIntent, so tapping either the quote or its source
        // triggers the same refresh.
        views.setOnClickPendingIntent(R.id.widget_quote_text, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_author_text, pendingIntent)

        // 更新 Widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    companion object {
        /**
         * The click intent names this class directly, so the action only tells onReceive which
         * broadcasts are taps.
         */
        private const val ACTION_REFRESH = "com.example.kbattery.REFRESH_QUOTE"
        private const val PREFS_NAME = "widget_prefs"
        private const val KEY_QUOTE_INDEX = "quote_index"

        /**
         * One list entry; author is shown after a leading dash and may name a person or a work.
         */
        private data class Quote(
            val text: String,
            val author: String // 出自
        )

        // 静态预设句子库
        private val quotes = listOf(
            // 温暖语句
            Quote("每一天都是新的开始，充满无限可能！", "Kbattery"),
            Quote("相信自己，你比想象中更强大！", "Kbattery"),
            Quote("今天的努力，明天的收获！", "Kbattery"),
            Quote("保持微笑，好运自然来！", "Kbattery"),
            Quote("每一步都算数，继续前进！", "Kbattery"),
            Quote("梦想不会逃跑，逃跑的永远是自己！", "Kbattery"),
            Quote("把每一天当作最后一天来过！", "Kbattery"),
            Quote("成功不是终点，失败也不是终结！", "Kbattery"),
            Quote("做自己生命中的主角！", "Kbattery"),
            Quote("今天比昨天好，这就是希望！", "Kbattery"),
            // 电影/影视金句
            Quote("不看过去，不看未来，只看现在！", "小明"),
            Quote("生活就像一盒巧克力，你永远不知道下一颗是什么味道。", "阿甘正传"),
            Quote("一直向前看，千万别向后看，否则就永远回不去那个世界了。", "千与千寻"),
            Quote("有些鸟儿是注定关不住的，它们的每一片羽毛都闪耀着自由的光辉。", "肖申克的救赎"),
            Quote("希望是美好的，也许是人间至善，而美好的事物永不消逝。", "肖申克的救赎"),
            Quote("恐惧让你沦为囚徒，希望让你重获自由。", "肖申克的救赎"),
            Quote("我妈妈说，钱只要够用就好，多余的钱只是用来炫耀。", "阿甘正传"),
            Quote("要往前走，就得先忘掉过去。", "阿甘正传"),
            Quote("不要恨你的敌人，那样会影响你的判断。", "教父"),
            Quote("让朋友低估你的优点，让敌人高估你的缺点。", "教父"),
            Quote("我会给他一个他无法拒绝的条件。", "教父"),
            Quote("人生总是这么痛苦吗？还是只有小时候是这样？总是如此。", "这个杀手不太冷"),
            Quote("我认为最深沉的爱，莫过于你离开以后，我活成了你的样子。", "这个杀手不太冷"),
            Quote("You jump, I jump.（你跳，我也跳。）", "泰坦尼克号"),
            Quote("赢得那张船票，是我一生中最幸运的事。", "泰坦尼克号"),
            Quote("人永远不知道，谁哪次不经意地说了再见，就真的不会再见了。", "千与千寻"),
            Quote("不管前方的路有多苦，只要走的方向正确，都比站在原地更接近幸福。", "千与千寻"),
            Quote("我猜中了开头，却猜不中这结局。", "大话西游"),
            Quote("如果不能和我喜欢的人在一起，做玉皇大帝也不会开心。", "大话西游"),
            Quote("你无权把一个生命当成一场秀。", "楚门的世界"),
            Quote("外面的世界跟我给你的世界一样虚假，但有一样是真的——我的爱。", "楚门的世界"),
            Quote("没有人的人生是完美的，但生命的每一刻都是美丽的。", "美丽人生"),
            Quote("你永远记不住梦的开始，但总记得梦的结尾。", "盗梦空间"),
            Quote("一颗小小的意念种子，也会生根成形。", "盗梦空间"),
            Quote("它只是你的一条狗，但你却是它的一生。", "忠犬八公的故事"),
            Quote("你们一直抱怨这个地方，却又不敢走出这里。", "飞越疯人院"),
            Quote("世界上有太多孤独的人，害怕先踏出第一步。", "绿皮书"),
            Quote("不管你做什么，都要做到极致。", "绿皮书"),
            // 更多温暖语句
            Quote("你的努力，终将成就无可替代的自己！", "Kbattery"),
            Quote("愿你历尽千帆，归来仍是少年！", "Kbattery"),
            Quote("生活明朗，万物可爱！", "Kbattery"),
            Quote("未来可期，人间值得！", "Kbattery"),
            Quote("保持热爱，奔赴山海！", "Kbattery"),
            Quote("知足且上进，温柔而坚定！", "Kbattery"),
            Quote("星光不问赶路人，时光不负有心人！", "Kbattery"),
            Quote("以梦为马，不负韶华！", "Kbattery"),
            Quote("心中有光，脚下有路！", "Kbattery"),
            Quote("眼里有星河，笑里有清风！", "Kbattery"),
            Quote("生活原本沉闷，但跑起来就有风！", "Kbattery"),
            Quote("前路浩浩荡荡，万物皆可期待！", "Kbattery"),
            Quote("好好生活，慢慢相遇！", "Kbattery"),
            Quote("往事不回头，未来不将就！", "Kbattery"),
            Quote("热爱漫无边际，生活自有分寸！", "Kbattery"),
            Quote("与其等待风雨过去，不如学会雨中起舞！", "Kbattery"),
            Quote("今天也要元气满满！", "Kbattery"),
            Quote("做一个温柔且有力量的人！", "Kbattery"),
            Quote("别让今天的懒，成为明天的难！", "Kbattery"),
            Quote("把不忙不闲的工作做得出色！", "Kbattery"),
            Quote("把不咸不淡的生活过得精彩！", "Kbattery"),
            Quote("阳光正好，微风不燥，人间值得！", "Kbattery"),
            Quote("日子常新，未来不远！", "Kbattery"),
            Quote("愿你眼里有光，心中有爱！", "Kbattery"),
            Quote("温暖纯良，不舍爱与自由！", "Kbattery"),
            Quote("岁月静好，安暖相伴！", "Kbattery"),
            Quote("心若向阳，无畏悲伤！", "Kbattery"),
            Quote("以清净心看世界，以欢喜心过生活！", "Kbattery"),
            Quote("眼里有星星，笑里有坦荡！", "Kbattery"),
            Quote("把生活过成自己喜欢的样子！", "Kbattery"),
            Quote("好好吃饭，好好睡觉，好好生活！", "Kbattery"),
            Quote("做个普通人，也可以闪闪发光！", "Kbattery"),
            Quote("慢慢来，谁还没有一个努力的过程！", "Kbattery"),
            Quote("生活不是等待暴风雨过去，而是学会在雨中跳舞！", "Kbattery"),
            Quote("别忘了给自己一个微笑！", "Kbattery"),
            Quote("今天也要开心鸭！", "Kbattery"),
            Quote("万事胜意，未来可期！", "Kbattery"),
            Quote("愿你出走半生，归来仍是少年！", "Kbattery"),
            Quote("生活在阴沟里，依然有仰望星空的权利！", "Kbattery"),
            Quote("愿你历尽沧桑，依然温柔善良！", "Kbattery"),
            Quote("且听风吟，静待花开！", "Kbattery"),
            Quote("笑口常开，好运自然来！", "Kbattery"),
            Quote("保持好奇，永远年轻！", "Kbattery"),
            Quote("做一个有趣的人，过一个有趣的人生！", "Kbattery"),
            Quote("眼里有光，心中有爱，脚下有路！", "Kbattery"),
            Quote("不辜负时光，不辜负自己！", "Kbattery"),
            Quote("活在当下，珍惜拥有！", "Kbattery"),
            Quote("每天进步一点点，坚持带来大改变！", "Kbattery"),
            Quote("你的努力，时光看得见！", "Kbattery"),
            Quote("加油！你是最棒的！", "Kbattery"),
            Quote("今天又是充满希望的一天！", "Kbattery"),
            Quote("用微笑面对每一天！", "Kbattery"),
            Quote("保持热爱，保持好奇！", "Kbattery"),
            Quote("做自己的小太阳！", "Kbattery"),
            Quote("愿你被世界温柔以待！", "Kbattery"),
            Quote("生活明朗，未来可期！", "Kbattery"),
            Quote("每一天都值得被认真对待！", "Kbattery"),
            Quote("愿你每天都有好心情！", "Kbattery")
        )

        private fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Returns 0 when nothing has been saved, so a fresh install shows the first entry.
         */
        private fun getCurrentQuoteIndex(context: Context): Int {
            return getPrefs(context).getInt(KEY_QUOTE_INDEX, 0)
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a following read in this process already sees the new value.
         */
        private fun setCurrentQuoteIndex(context: Context, index: Int) {
            getPrefs(context).edit().putInt(KEY_QUOTE_INDEX, index).apply()
        }

        /**
         * The modulo keeps a stored index inside the list's range; for example, with 10 entries a
         * stored 12 would show entry 2.
         */
        private fun getCurrentQuote(context: Context): Quote {
            val index = getCurrentQuoteIndex(context)
            return quotes[index % quotes.size]
        }

        /**
         * Steps forward one and wraps: at the last index, (last + 1) % size gives 0, so the
         * sequence restarts at the first entry. The new index is saved before the quote is
         * returned.
         */
        private fun getNextQuote(context: Context): Quote {
            val currentIndex = getCurrentQuoteIndex(context)
            val nextIndex = (currentIndex + 1) % quotes.size
            setCurrentQuoteIndex(context, nextIndex)
            return quotes[nextIndex]
        }

        /**
         * Random.nextInt(size) yields 0 to size - 1, so the index is always in range; it can equal
         * the current index, in which case a tap leaves the text unchanged.
         */
        private fun getRandomQuote(context: Context): Quote {
            val randomIndex = Random.nextInt(quotes.size)
            setCurrentQuoteIndex(context, randomIndex)
            return quotes[randomIndex]
        }
    }
}
