// The app's stand-in for the site's service worker: it takes over at once and handles no fetches,
// so every request of the page goes through the app (WebCache).
self.addEventListener('install', function () { self.skipWaiting(); });
self.addEventListener('activate', function (e) { e.waitUntil(self.clients.claim()); });
