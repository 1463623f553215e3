// Steamworks for pages made for Steam (steamworks.js): present, doing nothing.
(function (j) {
  var client = { achievement: { activate: function () { return false; }, isActivated: function () { return false; } },
    localplayer: { getName: function () { return ""; }, getSteamId: function () { return { steamId64: 0n }; } },
    cloud: { isEnabledForApp: function () { return false; } }, stats: { getInt: function () { return 0; }, setInt: function () { return false; }, store: function () { return false; } } };
  j.modules["steamworks.js"] = { init: function () { return client; }, electronEnableSteamOverlay: function () {} };
})(window.__jalmetra);
