// The page sees a Windows desktop browser, for games that refuse mobile ones.
(function () {
  var ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";
  Object.defineProperty(navigator, "userAgent", { get: function () { return ua; } });
  Object.defineProperty(navigator, "platform", { get: function () { return "Win32"; } });
  Object.defineProperty(navigator, "maxTouchPoints", { get: function () { return 0; } });
})();
