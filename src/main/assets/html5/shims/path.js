// Node's path, on forward slashes.
(function () {
  function norm(p) {
    var out = [];
    String(p).replace(/\\/g, "/").split("/").forEach(function (s, i) { if (s === "..") out.pop(); else if (s && s !== "." || i === 0 && s === "") out.push(s); });
    return out.join("/") || ".";
  }
  window.__jalmetra.modules.path = {
    sep: "/", delimiter: ";", normalize: norm,
    join: function () { return norm([].slice.call(arguments).join("/")); },
    resolve: function () { return norm([].slice.call(arguments).join("/")); },
    dirname: function (p) { var n = norm(p); return n.indexOf("/") < 0 ? "." : n.slice(0, n.lastIndexOf("/")) || "/"; },
    basename: function (p, ext) { var b = norm(p).split("/").pop(); return ext && b.slice(-ext.length) === ext ? b.slice(0, -ext.length) : b; },
    extname: function (p) { var b = norm(p).split("/").pop(); var i = b.lastIndexOf("."); return i > 0 ? b.slice(i) : ""; },
  };
})();
