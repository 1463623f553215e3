// Node's crypto: random bytes and ids from the page's Web Crypto.
window.__jalmetra.modules.crypto = {
  randomBytes: function (n) { return crypto.getRandomValues(new Uint8Array(n)); },
  randomUUID: function () { return crypto.randomUUID(); },
};
