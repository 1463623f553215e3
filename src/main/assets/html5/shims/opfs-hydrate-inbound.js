// Saves the host hands in for the game's private file system (Construct's worker mode keeps them there) are written into it before the game runs.
(function () {
  if (!navigator.storage || !navigator.storage.getDirectory) return;
  fetch("/__saves/opfs.json").then(function (r) { return r.ok ? r.json() : {}; }).then(function (files) {
    return navigator.storage.getDirectory().then(function (root) {
      return Promise.all(Object.keys(files).map(function (name) {
        return root.getFileHandle(name, { create: true }).then(function (h) { return h.createWritable(); })
          .then(function (w) { return w.write(files[name]).then(function () { return w.close(); }); });
      }));
    });
  }).catch(function (e) { console.warn("opfs-hydrate-inbound: " + e); });
})();
