/*
 * Binds one channel tree cell to a channel item. For each displayed aspect (name, user count,
 * talking user, call-queue acceptance, status, cross-channel, encryption, parent), it fills the
 * view once and attaches an InvalidationListener that launches the matching update on uiScope.
 * Every listener it adds has a matching removal lambda pushed onto disposers, so running those
 * lambdas detaches the cell before it is bound to another item. Static aspects such as the map
 * marker, listen/speak icons, CSS pseudo-classes and arrow rotation are set once per bind.
 */
package norvivex.kotlin.utils.custom.cells.treecells

import javafx.beans.InvalidationListener
import kotlinx.coroutines.launch

internal fun ChannelItemForTreeView.bindChannel(ci: ChannelUserListView.ChannelItem) {
  val ch = ci.channel
  // channel id
  fillIdLabel(ch)
  // color
  fillColorPane()
  // channel name
  val nameL = InvalidationListener { uiScope.launch { nameLChanged(ch) } }
  fillName(ch)
  ch.nameProperty().addListener(nameL)
  disposers.add { ch.nameProperty().removeListener(nameL) }
  // user count
  val usCountL =
      InvalidationListener { uiScope.launch { usCountLChanged(ch) } }
  fillUserCount(ch)
  ch.userCountProperty().addListener(usCountL)
  disposers.add { ch.userCountProperty().removeListener(usCountL) }
  // talk name
  fillSpeakerName(ci.channel.getTalkingUserName())
  // Whether a talking-name change refreshes or resets the speaker label is decided by
  // currentChannelItem at the moment of invalidation, not at bind time.
  val talkL = InvalidationListener {
    currentChannelItem?.let {
      uiScope.launch {
        talkLCurrent(it)
      }
    } ?: uiScope.launch {
      talkLReset()
    }
  }
  ci.channel.talkingUserNameProperty()
      .addListener(talkL)
  disposers.add {
    ci.channel.talkingUserNameProperty()
        .removeListener(talkL)
  }
  // dont show on map
  dontShowOnMapIcon.visibleProperty().set(!ch.isUsersMarckerVisibleOnMap())
  // accept queue
  val tCh = fillCallQueueAccepted(ch)
  val aStaticCallReqL =
      InvalidationListener { uiScope.launch { aStaticCallReqLChanged(ch) } }
  tCh.isAcceptStaticCallRequestProperty().addListener(aStaticCallReqL)
  disposers.add { tCh.isAcceptStaticCallRequestProperty().removeListener(aStaticCallReqL) }
  // status
  val statusL =
      InvalidationListener { uiScope.launch { statusLChanged(ch) } }
  // One listener serves three properties, so any of current, muted or listening changing reruns
  // the same status update.
  ch.currentProperty().addListener(statusL)
  ch.mutedProperty().addListener(statusL)
  ch.listeningProperty().addListener(statusL)
  // Status and parent have no separate fill call; invoking their listeners by hand draws the
  // initial state.
  statusL.invalidated(ch.currentProperty())
  statusL.invalidated(ch.mutedProperty())
  disposers.add { ch.currentProperty().removeListener(statusL) }
  disposers.add { ch.mutedProperty().removeListener(statusL) }
  disposers.add { ch.listeningProperty().removeListener(statusL) }
  // cross channel yes/no ici icon
  fillCrossChannel(ch)
  val crossL = InvalidationListener { uiScope.launch { crossLChanged(ch) } }
  ch.CCP_abbreviateProperty()
      .addListener(crossL)
  disposers.add { ch.CCP_abbreviateProperty().removeListener(crossL) }
  // encrypted channel
  fillCrypt(ci)
  val cryptL = InvalidationListener { uiScope.launch { cryptLChanged(ci) } }
  ci.getEndToEndVoiceState()
      .addListener(cryptL)
  disposers.add {
    ci.getEndToEndVoiceState()
        .removeListener(cryptL)
  }
  // subchannel
  val parentL = InvalidationListener { uiScope.launch { parentLChanged(ci) } }
  ch.parentIdProperty().addListener(parentL)
  parentL.invalidated(ch.parentIdProperty())
  disposers.add { ch.parentIdProperty().removeListener(parentL) }
  // icon
  fillGroupIcon(ch)
  // css PSEUDO
  pseudoClassStateChanged(PSEUDO_SUB, isSub(ci))
  // A row counts as opened only when it is expanded and has children; the arrow uses the same
  // test, rotating 90 degrees when opened and 0 otherwise.
  pseudoClassStateChanged(PSEUDO_OPENED, !ci.collapsed.get() && !ci.isEmpty)
  pseudoClassStateChanged(PSEUDO_TAIL_OF_TOP, ci.isTailOfOpenTop.get())
  pseudoClassStateChanged(PSEUDO_EMPTY, ci.isEmpty)
  // visibility, rotation etc
  cantListenIcon.setVisible(!ch.canListen())
  cantSpeakIcon.setVisible(!ch.canSpeak())
  if (!ci.collapsed.get() && !ci.isEmpty) {
    arrowIcon.setRotate(90.0)
  } else {
    arrowIcon.setRotate(0.0)
  }
  // find string
  findStr.addListener(f)
  f.invalidated(findStr)
  disposers.add { findStr.removeListener(f) }
}
