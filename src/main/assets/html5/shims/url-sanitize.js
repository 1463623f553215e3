// Windows paths and file: URLs the game asks for become addresses under its own origin.
(function () {
  function clean(u) { return typeof u === "string" ? u.replace(/^file:\/\/\/?([A-Za-z]:)?/, "/").replace(/\\/g, "/") : u; }
  var open = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, url) { arguments[1] = clean(url); return open.apply(this, arguments); };
  var f = window.fetch;
  if (f) window.fetch = function (input, init) { return f.call(this, clean(input), init); };
})();
