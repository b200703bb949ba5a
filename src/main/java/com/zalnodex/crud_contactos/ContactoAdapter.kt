/*
 * Renders a list of Contacto records as rows inflated from item_contacto. getView reuses recycled
 * rows by keeping their three TextViews in a ViewHolder stored in the view's tag. actualizarLista
 * swaps the backing list and then asks the attached list view to redraw.
 */
package com.zalnodex.crud_contactos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class ContactoAdapter(
    private var contactos: List<Contacto>
) : BaseAdapter() {

    override fun getCount(): Int = contactos.size

    override fun getItem(position: Int): Any = contactos[position]

    /**
     * Row ids are simply positions, so after actualizarLista the same id can refer to a different
     * contact.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vista: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            vista = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_contacto, parent, false)
            viewHolder = ViewHolder(vista)
            vista.tag = viewHolder
        } else {
            vista = convertView
            // Recycled rows always come from the branch above, so their tag holds a ViewHolder.
            viewHolder = vista.tag as ViewHolder
        }

        val contacto = getItem(position) as Contacto

        viewHolder.tvNombreCompleto.text = "${contacto.nombres} ${contacto.apellidos}"

        // A null or empty profession drops the separator, so cc 123 shows "CC: 123" rather than
        // "CC: 123 | ".
        val profesionAMostrar = if (contacto.profesion.isNullOrEmpty()) {
            ""
        } else {
            " | ${contacto.profesion}"
        }
        viewHolder.tvCcYProfesion.text = "CC: ${contacto.cc}$profesionAMostrar"

        viewHolder.tvContacto.text = "Tel: ${contacto.contacto}"

        return vista
    }

    fun actualizarLista(nuevaLista: List<Contacto>) {
        contactos = nuevaLista
        notifyDataSetChanged()
    }

    private class ViewHolder(view: View) {
        val tvNombreCompleto: TextView = view.findViewById(R.id.tvNombreCompleto)
        val tvCcYProfesion: TextView = view.findViewById(R.id.tvCcYProfesion)
        val tvContacto: TextView = view.findViewById(R.id.tvContacto)
    }
}
