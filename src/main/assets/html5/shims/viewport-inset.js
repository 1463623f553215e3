// The display's cut-outs as CSS variables, so the page can keep clear of them.
(function () {
  var s = document.documentElement.style;
  ["top", "right", "bottom", "left"].forEach(function (side) { s.setProperty("--jalmetra-inset-" + side, "env(safe-area-inset-" + side + ", 0px)"); });
})();
