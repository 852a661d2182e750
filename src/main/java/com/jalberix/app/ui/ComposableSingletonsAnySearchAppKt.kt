/*
 * Holds fixed pieces of UI content as one shared lambda per field: titles, icons, text-field text,
 * button labels, about-page rows and dividers. Fields with no receiver are wrapped by
 * composableLambdaInstance under a fixed integer key and cast back to a plain composable type.
 * Fields with a LazyItemScope or RowScope receiver go through contentLambda, which returns its
 * block unchanged. No body captures outside state. The about-page items read their sibling fields
 * only when they are composed, so the order of declarations inside the object does not affect
 * them.
 */
package com.jalberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Being a Kotlin object, every field is built once, when the object is first accessed, and the
 * same instance is then reused by every caller.
 */
object `ComposableSingletons$AnySearchAppKt` {

  /**
   * The arguments are the group key, the tracked flag (false here) and the body. The cast turns
   * the returned lambda object back into a plain composable function type.
   */
  internal val appTitle: @Composable () -> Unit = composableLambdaInstance(
    -1500641106,
    false,
    @Composable {
      // The bold title text here is shown again, larger and in headline style, inside aboutHeader.
      Text(
        text = "搜索",
        fontWeight = FontWeight.Bold
      )
    }
  ) as @Composable () -> Unit

  internal val aboutIcon: @Composable () -> Unit = composableLambdaInstance(
    -1007226532,
    false,
    @Composable {
      // contentDescription is the text that accessibility services read for this icon. Every icon
      // field sets one except the large icon in aboutHeader.
      Icon(
        imageVector = Icons.Default.Info,
        contentDescription = "关于"
      )
    }
  ) as @Composable () -> Unit

  /**
   * The receiver is declared but left unnamed because the text needs nothing from LazyItemScope.
   * The receiver type only lets this field be passed directly as lazy-list item content.
   */
  internal val verticalsHeader: @Composable LazyItemScope.() -> Unit = contentLambda(
    1086620978,
    false,
    @Composable { _: LazyItemScope ->
      Text(
        text = "选择垂直领域",
        modifier = Modifier.padding(
          bottom = 12.dp
        ),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
      )
    }
  )

  internal val searchLabel: @Composable () -> Unit = composableLambdaInstance(
    1160462717,
    false,
    @Composable {
      // No style is passed, so this text, like the other unstyled texts here, takes the text style
      // supplied by the enclosing component.
      Text(text = "搜索关键词")
    }
  ) as @Composable () -> Unit

  internal val searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(
    95495486,
    false,
    @Composable {
      Text(text = "输入关键词搜索...")
    }
  ) as @Composable () -> Unit

  internal val clearIcon: @Composable () -> Unit = composableLambdaInstance(
    881589917,
    false,
    @Composable {
      // This is the clear icon; it is a separate field from searchIcon, so the two can go in
      // different slots of the same component.
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "清除"
      )
    }
  ) as @Composable () -> Unit

  internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(
    231166804,
    false,
    @Composable {
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "执行搜索"
      )
    }
  ) as @Composable () -> Unit

  internal val verticalsIcon: @Composable () -> Unit = composableLambdaInstance(
    -623553543,
    false,
    @Composable {
      // ExpandMore is the downward chevron, here described as the control for the verticals.
      Icon(
        imageVector = Icons.Default.ExpandMore,
        contentDescription = "垂直领域"
      )
    }
  ) as @Composable () -> Unit

  internal val resultsBackIcon: @Composable () -> Unit = composableLambdaInstance(
    -1952470000,
    false,
    @Composable {
      // resultsBackIcon, readingBackIcon and aboutBackIcon all draw the AutoMirrored arrow, which
      // flips horizontally in right-to-left layouts, so no direction check is needed.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
      )
    }
  ) as @Composable () -> Unit

  /**
   * This has the same content as `resultsBackIcon` but is kept as its own instance with its own
   * key.
   */
  internal val readingBackIcon: @Composable () -> Unit = composableLambdaInstance(
    862456704,
    false,
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
      )
    }
  ) as @Composable () -> Unit

  /**
   * Only this RowScope label sets a style (labelMedium); the other RowScope labels keep the style
   * given by their container.
   */
  internal val translateLabel: @Composable RowScope.() -> Unit = contentLambda(
    888640259,
    false,
    @Composable { _: RowScope ->
      Text(
        text = "翻译",
        style = MaterialTheme.typography.labelMedium
      )
    }
  )

  /**
   * A RowScope receiver matches content slots such as the Material3 Button content parameter. The
   * receiver itself is unused here, as it is in every RowScope field.
   */
  internal val errorBackLabel: @Composable RowScope.() -> Unit = contentLambda(
    307478888,
    false,
    @Composable { _: RowScope ->
      Text(text = "返回")
    }
  )

  internal val retryLabel: @Composable RowScope.() -> Unit = contentLambda(
    -825988133,
    false,
    @Composable { _: RowScope ->
      Text(text = "重试")
    }
  )

  internal val aboutBackIcon: @Composable () -> Unit = composableLambdaInstance(
    -930008307,
    false,
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
      )
    }
  ) as @Composable () -> Unit

  /**
   * This header stacks the large icon, the app name and a version line. They are centred
   * horizontally across the full width and packed at the top.
   */
  internal val aboutHeader: @Composable LazyItemScope.() -> Unit = contentLambda(
    -1749800102,
    false,
    @Composable { _: LazyItemScope ->
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // The description is null, so accessibility services skip this icon as decoration. The
        // title text just below it carries the meaning.
        Icon(
          imageVector = Icons.Default.Search,
          contentDescription = null,
          modifier = Modifier.size(64.dp),
          tint = MaterialTheme.colorScheme.primary
        )
        // A fixed 8dp gap separates the 64dp icon from the title. Removing it would leave the icon
        // touching the title text.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
          text = "搜索",
          style = MaterialTheme.typography.headlineSmall,
          fontWeight = FontWeight.Bold
        )
        // The version line uses bodySmall in onSurfaceVariant, so it reads as secondary to the
        // headline above it.
        Text(
          text = "版本 1.0.0",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
    }
  )

  /**
   * This is a full-width divider with 8dp above and below. `dividerBelowContacts` and
   * `dividerBelowUpdates` repeat it under their own keys.
   */
  internal val dividerBelowHeader: @Composable LazyItemScope.() -> Unit = contentLambda(
    -559705917,
    false,
    @Composable { _: LazyItemScope ->
      HorizontalDivider(
        modifier = Modifier.padding(
          vertical = 8.dp
        )
      )
    }
  )

  /**
   * developerHeadline and developerName exist only to fill the two slots of developerItem.
   */
  internal val developerHeadline: @Composable () -> Unit = composableLambdaInstance(
    -62011772,
    false,
    @Composable {
      Text(text = "开发者")
    }
  ) as @Composable () -> Unit

  internal val developerName: @Composable () -> Unit = composableLambdaInstance(
    -660585183,
    false,
    @Composable {
      Text(text = "示例作者")
    }
  ) as @Composable () -> Unit

  /**
   * The ListItem takes developerHeadline and developerName as its headline and supporting content.
   * Editing either of those fields therefore also changes this row.
   */
  internal val developerItem: @Composable LazyItemScope.() -> Unit = contentLambda(
    786048290,
    false,
    @Composable { _: LazyItemScope ->
      ListItem(
        headlineContent = developerHeadline,
        supportingContent = developerName
      )
    }
  )

  internal val emailHeadline: @Composable () -> Unit = composableLambdaInstance(
    1283742435,
    false,
    @Composable {
      Text(text = "联系邮箱")
    }
  ) as @Composable () -> Unit

  internal val emailAddress: @Composable () -> Unit = composableLambdaInstance(
    685169024,
    false,
    @Composable {
      Text(text = "developer@mail.example")
    }
  ) as @Composable () -> Unit

  /**
   * The row is built like developerItem: emailHeadline goes in the headline slot and emailAddress
   * in the supporting slot.
   */
  internal val emailItem: @Composable LazyItemScope.() -> Unit = contentLambda(
    2131802497,
    false,
    @Composable { _: LazyItemScope ->
      ListItem(
        headlineContent = emailHeadline,
        supportingContent = emailAddress
      )
    }
  )

  internal val dividerBelowContacts: @Composable LazyItemScope.() -> Unit = contentLambda(
    -817410592,
    false,
    @Composable { _: LazyItemScope ->
      HorizontalDivider(
        modifier = Modifier.padding(
          vertical = 8.dp
        )
      )
    }
  )

  /**
   * Only headline content is defined for the update and announcement rows. No supporting-content
   * field is paired with either one in this object.
   */
  internal val checkUpdateHeadline: @Composable () -> Unit = composableLambdaInstance(
    -319716447,
    false,
    @Composable {
      Text(text = "检查更新")
    }
  ) as @Composable () -> Unit

  internal val announcementHeadline: @Composable () -> Unit = composableLambdaInstance(
    1026037760,
    false,
    @Composable {
      Text(text = "公告")
    }
  ) as @Composable () -> Unit

  internal val dividerBelowUpdates: @Composable LazyItemScope.() -> Unit = contentLambda(
    -1075115267,
    false,
    @Composable { _: LazyItemScope ->
      HorizontalDivider(
        modifier = Modifier.padding(
          vertical = 8.dp
        )
      )
    }
  )

  /**
   * The three legal-document headlines below are plain texts that take the default style.
   */
  internal val openSourceHeadline: @Composable () -> Unit = composableLambdaInstance(
    -577421122,
    false,
    @Composable {
      Text(text = "开源声明")
    }
  ) as @Composable () -> Unit

  internal val userAgreementHeadline: @Composable () -> Unit = composableLambdaInstance(
    768333085,
    false,
    @Composable {
      Text(text = "用户协议")
    }
  ) as @Composable () -> Unit

  internal val privacyPolicyHeadline: @Composable () -> Unit = composableLambdaInstance(
    -27850977,
    false,
    @Composable {
      Text(text = "隐私政策")
    }
  ) as @Composable () -> Unit

  /**
   * downloadUpdateLabel and laterLabel are two RowScope button labels with plain text, read as a
   * choice between acting on an update and postponing it.
   */
  internal val downloadUpdateLabel: @Composable RowScope.() -> Unit = contentLambda(
    323435315,
    false,
    @Composable { _: RowScope ->
      Text(text = "下载更新")
    }
  )

  internal val laterLabel: @Composable RowScope.() -> Unit = contentLambda(
    -639690095,
    false,
    @Composable { _: RowScope ->
      Text(text = "稍后")
    }
  )

  /**
   * legalDismissLabel and announcementDismissLabel show the same text under different keys.
   * Changing the wording in one does not change the other.
   */
  internal val legalDismissLabel: @Composable RowScope.() -> Unit = contentLambda(
    1262746872,
    false,
    @Composable { _: RowScope ->
      Text(text = "知道了")
    }
  )

  internal val announcementTitle: @Composable () -> Unit = composableLambdaInstance(
    -9328193,
    false,
    @Composable {
      // This has the same text as `announcementHeadline` but is a separate instance with its own key.
      Text(text = "公告")
    }
  ) as @Composable () -> Unit

  /**
   * This has the same text as `legalDismissLabel` but is a separate instance with its own key.
   */
  internal val announcementDismissLabel: @Composable RowScope.() -> Unit = contentLambda(
    -1800271558,
    false,
    @Composable { _: RowScope ->
      Text(text = "知道了")
    }
  )
}

/**
 * Content with a receiver (LazyItemScope, RowScope) is kept as the compiler built it: wrapped once
 * more by composableLambdaInstance, it would be called through a checked cast to a three-argument
 * function, which a ComposableLambda fails since it reports two arguments.
 */
@Suppress("UNUSED_PARAMETER")
private fun <T> contentLambda(key: Int, tracked: Boolean, block: T): T = block
