package net.telvetra.client

/**
 * One pass of [reloadHudSkinArt]: applies [art] to sign controllers and the chat box,
 * then refreshes sign slots from snapshots.
 */
internal fun MainActivity.reloadHudSkinArtPass(art: MainActivity.EntityRoomArt) {
  applyEntityRoomArt(art, shopSigns, chatRooms)
  chatBox?.setCreateChatIcon(art.open)
  // Every current snapshot is re-put after the art change; a null controller skips this.
  for (ss in viewModel.shopSignSnapshot()) shopSigns?.put(ss)
  for (cr in viewModel.chatRoomSignSnapshot()) chatRooms?.put(cr)
}
