// Stand-in for the IP-location web service and the Internet check URL that the app asks.
// The app's requests reach it through the JVM's proxy setting, so it takes proxy-form requests
// (an absolute URL in the request line) as well as plain ones. Usage: node server.js PORT
'use strict';
const http = require('http');
const net = require('net');
const geoip = require('geoip-lite');

const countryNames = new Intl.DisplayNames(['en'], { type: 'region' });

// Private, loopback, link-local, shared, documentation, multicast and other reserved IPv4 ranges.
const reserved = new net.BlockList();
for (const [address, prefix] of [['0.0.0.0', 8], ['10.0.0.0', 8], ['100.64.0.0', 10], ['127.0.0.0', 8],
    ['169.254.0.0', 16], ['172.16.0.0', 12], ['192.0.0.0', 24], ['192.0.2.0', 24], ['192.168.0.0', 16],
    ['198.18.0.0', 15], ['198.51.100.0', 24], ['203.0.113.0', 24], ['224.0.0.0', 4], ['240.0.0.0', 4]]) {
  reserved.addSubnet(address, prefix, 'ipv4');
}

function locate(ip) {
  if (reserved.check(ip, 'ipv4')) {
    return { query: ip, reserved: true };
  }
  const found = geoip.lookup(ip);
  const answer = { query: ip };
  if (found) {
    if (found.city) answer.city = found.city;
    if (found.region) answer.regionName = found.region;
    if (found.country) answer.country = countryNames.of(found.country);
    [answer.lat, answer.lon] = found.ll;
  }
  return answer;
}

http.createServer((req, res) => {
  const path = new URL(req.url, 'http://localhost').pathname;
  if (path === '/generate_204') {
    res.writeHead(204, { 'Content-Length': '0' });
    return res.end();
  }
  const match = /^\/json\/?(.*)$/.exec(path);
  // No address asks for the caller's own.
  const ip = match && (match[1] || req.socket.remoteAddress.replace(/^::ffff:/, ''));
  if (!ip || !net.isIPv4(ip)) {
    res.writeHead(400, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({ message: 'invalid query' }));
  }
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(locate(ip)));
}).listen(Number(process.argv[2]), '127.0.0.1');
