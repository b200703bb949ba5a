// Stand-in for the app's REST backend, which is not in this repository: a small working server with
// the paths of ApiService.kt, keeping accounts, sessions and contacts in memory. Sign-in is a plain
// stand-in: the passwords that the real backend mails are printed on this console instead.
// Start: node stubs/server.js (listens on 127.0.0.1, port PORT or 4000).
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.env.PORT) || 4000;
const SESSION_MS = 30 * 60 * 1000;
const MAX_INTENTOS = 4;

const usuarios = new Map(); // email -> { password, fallidos, bloqueado }
const sesiones = new Map(); // token -> { email, expira }
const contactos = new Map(); // email -> Map(cc -> contacto)

function responder(res, status, body) {
  if (body === undefined) {
    res.writeHead(status);
    res.end();
    return;
  }
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function leerJson(req) {
  return new Promise((resolve, reject) => {
    let datos = '';
    req.on('data', (parte) => { datos += parte; });
    req.on('end', () => {
      try {
        resolve(datos ? JSON.parse(datos) : {});
      } catch (e) {
        reject(e);
      }
    });
  });
}

function texto(valor) {
  return typeof valor === 'string' ? valor.trim() : '';
}

function cuentaDe(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const sesion = m && sesiones.get(m[1]);
  if (!sesion || sesion.expira < Date.now()) return null;
  if (!contactos.has(sesion.email)) contactos.set(sesion.email, new Map());
  return contactos.get(sesion.email);
}

function lista(agenda) {
  return [...agenda.values()].sort((a, b) => (a.nombres < b.nombres ? -1 : a.nombres > b.nombres ? 1 : 0));
}

function contactoDe(body, cc) {
  return {
    cc,
    nombres: texto(body.nombres),
    apellidos: texto(body.apellidos),
    contacto: texto(body.contacto),
    direccion: body.direccion || null,
    fecha_nacimiento: body.fecha_nacimiento || null,
    profesion: body.profesion || null,
  };
}

function faltaRequerido(c) {
  return !c.cc || !c.nombres || !c.apellidos || !c.contacto;
}

function auth(ruta, body, res) {
  const email = texto(body.email).toLowerCase();
  if (!email.includes('@')) return responder(res, 400, { error: 'Correo invalido.' });
  const usuario = usuarios.get(email);

  if (ruta === '/api/auth/registro') {
    if (usuario) return responder(res, 409, { error: 'El correo ya se encuentra registrado.' });
    const password = crypto.randomBytes(6).toString('base64url');
    usuarios.set(email, { password, fallidos: 0, bloqueado: false });
    console.log(`[registro] ${email}: contrasena generada ${password}`);
    return responder(res, 201, { mensaje: 'Usuario registrado.' });
  }

  if (ruta === '/api/auth/olvide-password') {
    if (!usuario) return responder(res, 404, { error: 'El correo no se encuentra registrado.' });
    console.log(`[recuperacion] ${email}: se enviaria el enlace de restablecimiento`);
    return responder(res, 200, { mensaje: 'Enlace de recuperacion enviado.' });
  }

  // /api/auth/login
  if (!usuario) return responder(res, 401, { error: 'Credenciales invalidas.' });
  if (usuario.bloqueado) return responder(res, 403, { bloqueado: true, error: 'Cuenta bloqueada.' });
  if (body.password !== usuario.password) {
    usuario.fallidos += 1;
    if (usuario.fallidos >= MAX_INTENTOS) {
      usuario.bloqueado = true;
      console.log(`[login] ${email}: cuenta bloqueada tras ${MAX_INTENTOS} intentos fallidos`);
      return responder(res, 403, { bloqueado: true, error: 'Cuenta bloqueada.' });
    }
    return responder(res, 401, {
      error: 'Credenciales incorrectas.',
      intentosRestantes: MAX_INTENTOS - usuario.fallidos,
    });
  }
  usuario.fallidos = 0;
  const token = crypto.randomBytes(24).toString('hex');
  sesiones.set(token, { email, expira: Date.now() + SESSION_MS });
  return responder(res, 200, { token, mensaje: 'Sesion iniciada.' });
}

function aplicar(agenda, op) {
  const c = op && op.contacto ? contactoDe(op.contacto, texto(op.contacto.cc)) : null;
  if (!c || !c.cc) return;
  if (op.tipo === 'eliminar') agenda.delete(c.cc);
  else if ((op.tipo === 'crear' || op.tipo === 'editar') && !faltaRequerido(c)) agenda.set(c.cc, c);
}

function contactosApi(req, url, body, res) {
  const agenda = cuentaDe(req);
  if (!agenda) return responder(res, 401, { error: 'Sesion expirada o invalida.' });
  const ruta = url.pathname;

  if (ruta === '/api/contactos' && req.method === 'GET') return responder(res, 200, lista(agenda));

  if (ruta === '/api/contactos/buscar' && req.method === 'GET') {
    const q = texto(url.searchParams.get('q')).toLowerCase();
    return responder(res, 200, lista(agenda).filter((c) =>
      [c.nombres, c.apellidos, c.cc, c.contacto].some((v) => v.toLowerCase().includes(q))));
  }

  if (ruta === '/api/contactos/sincronizar' && req.method === 'POST') {
    (Array.isArray(body.operaciones) ? body.operaciones : []).forEach((op) => aplicar(agenda, op));
    return responder(res, 200, { contactos: lista(agenda) });
  }

  if (ruta === '/api/contactos' && req.method === 'POST') {
    const c = contactoDe(body, texto(body.cc));
    if (faltaRequerido(c)) return responder(res, 400, { error: 'Cedula, nombres, apellidos y telefono son obligatorios.' });
    if (agenda.has(c.cc)) return responder(res, 409, { error: 'Ya existe un contacto con esa cedula.' });
    if (lista(agenda).some((o) => o.contacto === c.contacto)) {
      return responder(res, 409, { error: 'Ya existe un contacto con ese telefono.' });
    }
    agenda.set(c.cc, c);
    return responder(res, 201, c);
  }

  const m = /^\/api\/contactos\/([^/]+)$/.exec(ruta);
  if (m && (req.method === 'PUT' || req.method === 'DELETE')) {
    const cc = decodeURIComponent(m[1]);
    if (!agenda.has(cc)) return responder(res, 404, { error: 'Contacto no encontrado.' });
    if (req.method === 'DELETE') {
      agenda.delete(cc);
      return responder(res, 204);
    }
    const c = contactoDe(body, cc);
    if (faltaRequerido(c)) return responder(res, 400, { error: 'Nombres, apellidos y telefono son obligatorios.' });
    agenda.set(cc, c);
    return responder(res, 200, c);
  }
  return responder(res, 404, { error: 'Ruta no encontrada.' });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let body;
  try {
    body = await leerJson(req);
  } catch (e) {
    return responder(res, 400, { error: 'JSON invalido.' });
  }
  console.log(`${req.method} ${url.pathname}${url.search}`);
  if (req.method === 'POST' && ['/api/auth/registro', '/api/auth/login', '/api/auth/olvide-password'].includes(url.pathname)) {
    return auth(url.pathname, body, res);
  }
  if (url.pathname === '/api/contactos' || url.pathname.startsWith('/api/contactos/')) {
    return contactosApi(req, url, body, res);
  }
  return responder(res, 404, { error: 'Ruta no encontrada.' });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`Stand-in backend listening on http://127.0.0.1:${PORT}/`);
});
