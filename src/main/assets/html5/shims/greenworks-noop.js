// Greenworks (Steamworks for NW.js): achievements through the player's bridge (jalmetraSteam) when it
// gives one; the rest present, doing nothing.
window.__jalmetra.modules.greenworks = {
  init: function () { return false; }, initAPI: function () { return false; }, isSteamRunning: function () { return false; },
  activateAchievement: function (name, ok) { if (window.jalmetraSteam) window.jalmetraSteam.activate(name); if (ok) ok(); }, getSteamId: function () { return { screenName: "" }; },
  on: function () {}, saveTextToFile: function (n, t, ok, fail) { if (fail) fail("no Steam"); },
};
