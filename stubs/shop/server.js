// Stand-in for the shop's server (its OAuth login and logout URLs), for the app, its example and
// its tests: node stubs/shop/server.js PORT CLIENT_ID.
// POST /oauth/login {idToken, webshopRequired}: the ID token must be a JWT issued for CLIENT_ID
// and not expired (its signature is not checked here); on success a session is kept under the
// SHOPSESSION cookie. POST /user/logout ends the cookie's session. GET /sessions lists the open
// sessions. Answers are {"status": {"code": 0 | error code, "errorMsg": ...}, "data": {...}}.
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8090);
const clientId = process.argv[3] || 'dravirix-app';
const sessions = new Map();

function answer(res, httpCode, status, data, headers) {
  res.writeHead(httpCode, Object.assign({'Content-Type': 'application/json'}, headers || {}));
  res.end(JSON.stringify({status: status, data: data || {}}));
}

function sessionId(req) {
  const match = /(?:^|;\s*)SHOPSESSION=([^;]+)/.exec(req.headers.cookie || '');
  return match ? match[1] : null;
}

// The token's claims, or a reason why the shop refuses it.
function checkIdToken(idToken) {
  const parts = String(idToken || '').split('.');
  if (parts.length !== 3) {
    return {error: 'The ID token is not a JWT.'};
  }
  let claims;
  try {
    claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
  } catch (e) {
    return {error: 'The ID token cannot be read.'};
  }
  const audience = [].concat(claims.aud || []);
  if (!audience.includes(clientId)) {
    return {error: 'The ID token was not issued for this shop.'};
  }
  if (!(claims.exp * 1000 > Date.now())) {
    return {error: 'The ID token has expired.'};
  }
  return {claims: claims};
}

function login(req, res, body) {
  const checked = checkIdToken(body.idToken);
  if (checked.error) {
    return answer(res, 401, {code: 401, errorMsg: checked.error});
  }
  const id = sessionId(req) && sessions.has(sessionId(req)) ? sessionId(req) : crypto.randomUUID();
  const session = {email: checked.claims.email, subject: checked.claims.sub, idTokenIssuedAt: checked.claims.iat,
    webshopRequired: body.webshopRequired === true, logins: ((sessions.get(id) || {}).logins || 0) + 1};
  sessions.set(id, session);
  answer(res, 200, {code: 0}, session, {'Set-Cookie': 'SHOPSESSION=' + id + '; Path=/; HttpOnly'});
}

function logout(req, res) {
  const id = sessionId(req);
  const session = id ? sessions.get(id) : null;
  sessions.delete(id);
  answer(res, 200, {code: 0}, {message: session ? 'Goodbye, ' + session.email + '.' : 'You are logged out.'},
    {'Set-Cookie': 'SHOPSESSION=; Path=/; Max-Age=0'});
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => raw += chunk);
  req.on('end', () => {
    let body = {};
    try {
      body = raw ? JSON.parse(raw) : {};
    } catch (e) {
      return answer(res, 400, {code: 400, errorMsg: 'The request is not JSON.'});
    }
    if (req.method === 'POST' && req.url === '/oauth/login') {
      login(req, res, body);
    } else if (req.method === 'POST' && req.url === '/user/logout') {
      logout(req, res);
    } else if (req.method === 'GET' && req.url === '/sessions') {
      answer(res, 200, {code: 0}, {sessions: Array.from(sessions.values())});
    } else {
      answer(res, 404, {code: 404, errorMsg: 'Not found: ' + req.url});
    }
  });
}).listen(port, 'localhost', () => console.log('shop stand-in on http://localhost:' + port + ' for ' + clientId));
