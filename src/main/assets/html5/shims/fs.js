// Node's fs: files read over the game's own origin, writes kept in local storage.
(function (j) {
  function rel(p) { return String(p).replace(/\\/g, "/").replace(/^(\.\/|\/)+/, ""); }
  function readFileSync(p, enc) {
    var stored = localStorage.getItem("fs:" + rel(p));
    if (stored !== null) return stored;
    var xhr = new XMLHttpRequest();
    xhr.open("GET", "/" + rel(p), false);
    xhr.send();
    if (xhr.status !== 200) { var err = new Error("ENOENT: " + p); err.code = "ENOENT"; throw err; }
    return xhr.responseText;
  }
  j.modules.fs = {
    readFileSync: readFileSync,
    writeFileSync: function (p, data) { localStorage.setItem("fs:" + rel(p), String(data)); },
    existsSync: function (p) { try { readFileSync(p); return true; } catch (e) { return false; } },
    mkdirSync: function () {},
    unlinkSync: function (p) { localStorage.removeItem("fs:" + rel(p)); },
    readFile: function (p, enc, cb) { cb = cb || enc; try { cb(null, readFileSync(p)); } catch (e) { cb(e); } },
    writeFile: function (p, data, enc, cb) { cb = cb || enc; j.modules.fs.writeFileSync(p, data); if (typeof cb === "function") cb(null); },
  };
})(window.__jalmetra);
